// Stand-in for the portal's label locator: serves the labels kept in the store's context "labels_<language>".
package de.gartevan.core.portal.config;

import de.gartevan.core.keyvaluestore.iface.KeyValueStoreBF;
import de.gartevan.core.keyvaluestore.iface.StoreException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.zkoss.util.resource.LabelLocator2;

public class ModifiableLabelLocator implements LabelLocator2 {

  private static final Logger log = Logger.getLogger(ModifiableLabelLocator.class);

  private final KeyValueStoreBF store;

  public ModifiableLabelLocator(final KeyValueStoreBF store) {
    this.store = store;
  }

  @Override
  public InputStream locate(final Locale locale) {
    if (locale == null) {
      return null;
    }
    final String context = "labels_" + locale.getLanguage();
    final StringBuilder labels = new StringBuilder();
    try {
      for (final String key : this.store.getKeys(context)) {
        final Object value = this.store.get(context, key);
        if (value != null) {
          labels.append(key).append('=').append(value.toString().replaceAll("[\\r\\n]+", " ")).append('\n');
        }
      }
      return new ByteArrayInputStream(labels.toString().getBytes(StandardCharsets.UTF_8));
    } catch (final StoreException e) {
      log.error("Unable to read labels of " + context, e);
      return null;
    }
  }

  @Override
  public String getCharset() {
    return StandardCharsets.UTF_8.name();
  }
}
