// Stand-in for the platform's date helper: the date format of a locale key such as "de_DE".
package de.gartevan.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateUtil {

  private DateUtil() {
  }

  public static SimpleDateFormat getLocalizedDateFormat(final String localeKey) {
    final Locale locale = localeKey == null ? Locale.getDefault() : Locale.forLanguageTag(localeKey.replace('_', '-'));
    return (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
  }
}
