/*
 * Adds HTML, CSS and JavaScript held in a key-value store to a ZK page once the page is composed.
 * The store is an OSGi service looked up through this class's bundle context. doAfterCompose runs
 * the HTML/CSS step before the script step, and each step acts only when its enabled flag under
 * "core.registration" is true. A StoreException or NullPointerException is logged, not rethrown,
 * so the page still renders without the extra content.
 */
package de.gartevan.core.registration.impl.view.zk;

import de.gartevan.core.keyvaluestore.iface.KeyValueStoreBF;
import de.gartevan.core.keyvaluestore.iface.StoreException;
import de.gartevan.core.portal.annotation.ZKVisible;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Html;
import org.zkoss.zul.Script;

@ZKVisible
public class RegistrationDynamicContentComposer extends GenericForwardComposer<Component> {

  private static final long serialVersionUID = -2573749226536625093L;
  /**
   * Holds the service from getService; it is usable only until ungetService runs at the end of
   * doAfterCompose.
   */
  private KeyValueStoreBF store;

  private Script script;
  private String scriptContent;
  private String htmlContent;

  private String cssContent;
  private static final Logger log = Logger.getLogger(RegistrationDynamicContentComposer.class);

  @Override
  public void doAfterCompose(final Component comp) throws Exception {
    super.doAfterCompose(comp);
    try {
      final BundleContext bundleContext = FrameworkUtil
          .getBundle(this.getClass())
          .getBundleContext();
      final ServiceReference ref = bundleContext.getServiceReference(KeyValueStoreBF.class
          .getName());
      this.store = (KeyValueStoreBF) bundleContext.getService(ref);
      // The finally block releases the service reference even when a step throws.
      try {
        applyHTML();
        applyJavaScript(comp);
      }
      finally {
        bundleContext.ungetService(ref);
      }
    }
    catch (StoreException e) {
      log.error("Unable to access KeyValueStore in RegistrationDynamicContentComposer.", e);
    }
    catch (NullPointerException e) {
      log.error(
          "NullPointerException in RegistrationDynamicContentComposer. Maybe Injecting KeyValueStore failed.",
          e);
    }
  }

  private void applyHTML() throws StoreException {
    final boolean isHtmlEnabled = (boolean) this.store
        .get("core.registration", "html.enabled");
    if (isHtmlEnabled) {
      this.htmlContent = (String) this.store.get("core.registration", "html");
      this.cssContent = (String) this.store.get("core.registration", "css");

      // Ensures the CSS text renders as a style element.
      checkIfStyleTagsAreSet();

      final Html html = new Html(this.htmlContent);
      final Html css = new Html(this.cssContent);
      this.page.getFirstRoot().appendChild(html);
      this.page.getFirstRoot().appendChild(css);
    }
  }

  /**
   * Exact, case-sensitive checks. For example, "a{color:red}" becomes
   * "<style>a{color:red}</style>", and "<style>a{}" only gains the closing tag.
   */
  private void checkIfStyleTagsAreSet() {
    if (!this.cssContent.startsWith("<style>")) {
      this.cssContent = "<style>".concat(this.cssContent);
    }
    if (!this.cssContent.endsWith("</style>")) {
      this.cssContent = this.cssContent.concat("</style>");
    }
  }

  private void applyJavaScript(final Component comp) throws StoreException {
    final boolean isScriptEnabled = (boolean) this.store
        .get("core.registration", "script.enabled");
    if (isScriptEnabled) {
      this.scriptContent = (String) this.store.get("core.registration",
          "script");
      // Uses the composed component's page, unlike applyHTML, which uses the composer's page
      // field.
      final Page page = comp.getPage();
      this.script = new Script(this.scriptContent);
      page.getFirstRoot().appendChild(this.script);

    }
  }

}
