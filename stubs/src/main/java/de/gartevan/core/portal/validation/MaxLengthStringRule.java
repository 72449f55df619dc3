// Stand-in for the portal's rule on the maximal length of a text.
package de.gartevan.core.portal.validation;

import org.zkoss.util.resource.Labels;

public class MaxLengthStringRule implements I_Rule {

  private final int maxLength;

  public MaxLengthStringRule(final int maxLength) {
    this.maxLength = maxLength;
  }

  @Override
  public String validate(final Object value) {
    if (value instanceof String && ((String) value).length() > this.maxLength) {
      return Labels.getLabel("message.max_length", new Object[] { String.valueOf(this.maxLength) });
    }
    return null;
  }
}
