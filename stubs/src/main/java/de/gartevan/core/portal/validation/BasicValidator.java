// Stand-in for the portal's form validator: on the named commands it applies the rules of each form field
// and reports the first message of a field under the field's key.
package de.gartevan.core.portal.validation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.bind.Property;
import org.zkoss.bind.ValidationContext;
import org.zkoss.bind.validator.AbstractValidator;

public class BasicValidator extends AbstractValidator {

  private final Map<String, List<I_Rule>> rules    = new LinkedHashMap<>();
  private final Set<String>               commands = new HashSet<>();

  public void addFormValidationCommand(final String command) {
    this.commands.add(command);
  }

  public void addRule(final String key, final I_Rule rule) {
    this.rules.computeIfAbsent(key, name -> new ArrayList<>()).add(rule);
  }

  @Override
  public void validate(final ValidationContext ctx) {
    if (!this.commands.contains(ctx.getCommand())) {
      return;
    }
    final Map<String, Property> fields = ctx.getProperties(ctx.getProperty().getValue());
    for (final Map.Entry<String, List<I_Rule>> entry : this.rules.entrySet()) {
      final Property field = fields.get(entry.getKey());
      final String message = this.validate(entry.getKey(), field == null ? null : field.getValue());
      if (message != null) {
        this.addInvalidMessage(ctx, entry.getKey(), message);
      }
    }
  }

  /** The first message of the rules of a key for the value, or null when the value passes them all. */
  public String validate(final String key, final Object value) {
    for (final I_Rule rule : this.rules.getOrDefault(key, new ArrayList<>())) {
      final String message = rule.validate(value);
      if (message != null) {
        return message;
      }
    }
    return null;
  }
}
