// Stand-in for the platform's date helper: the date format of a locale key such as "de_DE".
package de.gartevan.common.util;

import de.gartevan.dip.desktop.common.iface.ZkUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DateUtil {

  private DateUtil() {
  }

  public static SimpleDateFormat getLocalizedDateFormat(final String localeKey) {
    return (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, ZkUtils.getLocaleFromLanguageId(localeKey));
  }
}
