/*
 * Checks that a login name is not yet taken by opening an admin session on the IAM service,
 * looking the name up, and logging out again. validate returns null when no user is found and a
 * localized duplicate message from the configured label key when one exists. Values that are not
 * strings get the unsupported-value message.
 */
package de.gartevan.core.registration.impl.view;

import de.gartevan.core.portal.validation.I_Rule;
import de.gartevan.core.usermanagement.util.UserManagementUtils;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;

import org.zkoss.util.resource.Labels;

/**
 * Checks if the login of a user is unique.
 */
public class UniqueLoginRule implements I_Rule {

  private I_IAMService iamService;

  private String labelKeyForDuplicateMessage;

  public UniqueLoginRule(final I_IAMService iamService, final String labelKeyForDuplicateMessage) {
    this.iamService = iamService;
    this.labelKeyForDuplicateMessage = labelKeyForDuplicateMessage;
  }

  @Override
  public String validate(final Object value) {
    if (value instanceof String) {
      final String username = (String) value;
      final UserDMO user = this.getUserByLogin(username);
      if (user == null) {
        return null;
      }
      return Labels.getLabel(this.labelKeyForDuplicateMessage);
    } else {
      return Labels.getLabel("core.registration.unsupported_value");
    }

  }

  private UserDMO getUserByLogin(final String username) {
    final String adminSessionId = UserManagementUtils.loginAdmin(this.iamService);
    try {
      return this.iamService.getUserByLogin(adminSessionId, username);
    } catch (IAMServiceException | PermissionException e) {
      return null;
    } finally {
      // Logout runs in finally so the admin session ends whether the lookup returns or throws.
      UserManagementUtils.logout(this.iamService, adminSessionId);
    }
  }

}
