// Stand-in for the portal's rule that a field must not be empty.
package de.gartevan.core.portal.validation;

import org.apache.commons.lang3.StringUtils;
import org.zkoss.util.resource.Labels;

public class NonEmptyStringRule implements I_Rule {

  @Override
  public String validate(final Object value) {
    if (value == null || StringUtils.isBlank(value.toString())) {
      return Labels.getLabel("message.empty_field");
    }
    return null;
  }
}
