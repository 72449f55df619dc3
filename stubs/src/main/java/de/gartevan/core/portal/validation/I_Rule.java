// Stand-in for the portal's validation rule: the message of a wrong value, or null.
package de.gartevan.core.portal.validation;

public interface I_Rule {

  String validate(Object value);
}
