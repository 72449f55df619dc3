/*
 * Validates an integer box for a default validity in days: a missing value and any number above
 * 9999 are rejected with a localized WrongValueException, while zero and negative numbers pass.
 */
package de.gartevan.core.registration.impl.constraint;

import org.zkoss.util.resource.Labels;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;

public class DefaultValidityIntboxConstraint implements Constraint {

  private static final int MAX_VALIDITY_DAYS = 9999;

  @Override
  public void validate(final Component comp, final Object value) {
    if (value == null) {
      throw new WrongValueException(comp, Labels.getLabel("core.registration.settings.constraint.default.empty"));
    }
    // The cast assumes the component supplies an Integer, and unboxing it is safe because null was
    // rejected just above.
    int intValue = ((Integer) value);
    if (intValue > MAX_VALIDITY_DAYS) {
      throw new WrongValueException(comp, Labels.getLabel("core.registration.settings.constraint.default.validation"));
    }
  }

}
