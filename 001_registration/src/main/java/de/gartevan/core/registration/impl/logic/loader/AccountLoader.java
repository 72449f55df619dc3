package de.gartevan.core.registration.impl.logic.loader;

import de.gartevan.core.usermanagement.util.UserManagementUtils;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.AttributeDMO;
import de.gartevan.iam.iface.dmo.SearchConditionDMO;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserSearchResultDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Loads an account by its public ID that must be specified as URI parameter.
 */
public class AccountLoader {
  private static final Logger log = Logger.getLogger(AccountLoader.class);

  private static final String PARAM_ID = "id";

  private static final String ATTRIBUTE_PUBLIC_ID_KEY = "UserRelations.DefaultInvitationHandler.PublicID";

  /**
   * Encoding of the PublicID attribute value.
   */
  private static final String ENCODING_CHARSET = "UTF-8";

  private final I_IAMService iamService;

  public AccountLoader(final I_IAMService iamService) {
    this.iamService = iamService;
  }

  /**
   * Loads the account whose ID is specified in the URI parameter {@value #PARAM_ID}.
   *
   * @param parameterMap
   *          parameter map that contains the ID.
   *
   * @return account or {@code null} if the account could not be found or loaded
   */
  public UserAccountDMO load(final Map<String, String[]> parameterMap) {
    UserAccountDMO account = null;
    final String publicId = extractPublicId(parameterMap);
    if (publicId != null) {
      final String adminSession = UserManagementUtils.loginAdmin(iamService);
      try {
        account = this.search(adminSession, publicId);
      } catch (final IAMServiceException | PermissionException e) {
        log.fatal("Loading account for public ID " + publicId + " failed. Registration form will be empty.");
      } finally {
        UserManagementUtils.logout(iamService, adminSession);
      }
    }
    return account;
  }

  /**
   * Searches all user accounts of type "RegistrationForm" and returns the one with the public ID.
   *
   * @param sessionId
   *          session ID of an admin.
   * @param publicId
   *          public ID to search for.
   * @return user account or {@code null} if no matching account could be found
   */
  protected UserAccountDMO search(final String sessionId, final String publicId) throws IAMServiceException,
      PermissionException {
    final SearchConditionDMO condition = new SearchConditionDMO();
    condition.setRestrictingUserAccountTypes(new String[] { "RegistrationForm" });
    final UserSearchResultDMO result = iamService.searchAccounts(sessionId, condition);
    if (result != null) {
      final UserAccountDMO[] accounts = result.getUsers();
      for (final UserAccountDMO account : accounts) {
        final long userId = account.getUser().getUserOID();
        final String idAttribute = this.getPublicId(sessionId, userId);
        if (idAttribute != null && publicId.equals(idAttribute)) {
          return account;
        }
      }
    }
    return null;
  }

  /**
   * Returns the public ID of the specified user.
   *
   * @param sessionId
   *          session ID of an admin.
   * @param userId
   *          user ID
   * @return public ID or {@code null} if the ID is not set
   */
  protected String getPublicId(final String sessionId, final long userId) {
    String publicId = null;
    AttributeDMO attribute = null;
    try {
      attribute = iamService.getAttribPreventException(sessionId, userId, ATTRIBUTE_PUBLIC_ID_KEY, String.class
          .getName(), true);
    } catch (final IAMServiceException | PermissionException e) {
      log.fatal("Reading attribute for user " + userId + " failed. Ignoring the user.");
    }
    if (attribute != null) {
      final byte[] value = attribute.getValue();
      final ByteBuffer in = ByteBuffer.wrap(value);
      final CharsetDecoder decoder = Charset.forName(ENCODING_CHARSET).newDecoder();
      decoder.reset();
      CharBuffer out;
      try {
        out = decoder.decode(in);
        publicId = out.toString().trim();
      } catch (final CharacterCodingException e) {
        log.fatal("Cannot convert byte array to string.", e);
      }
    }
    return publicId;
  }

  /**
   * Extract ID from URI parameter.
   *
   * @param parameterMap
   *          parameter map that contains the ID.
   * @return ID
   */
  protected String extractPublicId(final Map<String, String[]> parameterMap) {
    String id = null;
    final String[] values = parameterMap.get(PARAM_ID);
    if (values != null && values.length > 0) {
      id = values[0];
    }
    return id;
  }

}
