// Stand-in for the portal's rule that a name holds only letters, blanks, hyphens, dots and apostrophes.
package de.gartevan.core.portal.validation;

import org.zkoss.util.resource.Labels;

public class OnlyCharStringRule implements I_Rule {

  @Override
  public String validate(final Object value) {
    if (value instanceof String && !((String) value).matches("[\\p{L} .'-]*")) {
      return Labels.getLabel("message.only_chars");
    }
    return null;
  }
}
