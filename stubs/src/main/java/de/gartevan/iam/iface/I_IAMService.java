// Stand-in for the platform's identity management service (accounts, groups, attributes, sessions).
package de.gartevan.iam.iface;

import de.gartevan.iam.iface.dmo.AttributeDMO;
import de.gartevan.iam.iface.dmo.AuthenticationTicketDMO;
import de.gartevan.iam.iface.dmo.SearchConditionDMO;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.dmo.UserGroupDMO;
import de.gartevan.iam.iface.dmo.UserSearchResultDMO;
import de.gartevan.iam.iface.dmo.UserSessionDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;
import de.gartevan.passwordvalidation.api.iface.PasswordException;

import java.util.Map;

public interface I_IAMService {

  String login(AuthenticationTicketDMO ticket) throws PermissionException;

  void logout(String sessionId);

  void touch(String sessionId) throws IAMServiceException;

  UserSessionDMO getUserSessionData(String sessionId) throws IAMServiceException, PermissionException;

  UserAccountDMO getAccountById(String sessionId, long userId) throws IAMServiceException, PermissionException;

  /** Throws an IAMServiceException with error code 1 for an unknown login. */
  UserDMO getUserByLogin(String sessionId, String login) throws IAMServiceException, PermissionException;

  UserDMO[] getUsersByIds(String sessionId, long[] userIds) throws IAMServiceException, PermissionException;

  UserSearchResultDMO searchAccounts(String sessionId, SearchConditionDMO condition)
      throws IAMServiceException, PermissionException;

  /** Creates an account with the login, member of the template user's groups; returns its user id. */
  long createAccount(String sessionId, String login, boolean linkWithLDAP, long templateUserId)
      throws IAMServiceException, PermissionException;

  void updateAccount(String sessionId, UserAccountDMO account) throws IAMServiceException, PermissionException;

  void removeUser(String sessionId, long userId) throws IAMServiceException, PermissionException;

  void changeForeignPasswd(String sessionId, long userId, String password)
      throws IAMServiceException, PermissionException, PasswordException;

  void generatePasswordAndSendMail(String login, String subjectTemplateId, String messageTemplateId,
      Map<String, Object> values, String from) throws IAMServiceException, PasswordException;

  void writeAccountInformationCSVEntry(String login, String action, String information);

  UserGroupDMO[] getAllGroups() throws IAMServiceException;

  UserGroupDMO[] getGroupsByIds(long[] groupIds) throws IAMServiceException;

  UserDMO[] getGroupAssigner(String sessionId, long groupId) throws IAMServiceException, PermissionException;

  /** Creates (id below 0) or renames the group and sets its assigners; returns its id. */
  long writeGroup(String sessionId, UserGroupDMO group, long[] assignerIds) throws IAMServiceException, PermissionException;

  /** Only an assigner of the group may change its members. */
  void updateUsersOfGroup(String sessionId, long groupId, long[] addedUserIds, long[] removedUserIds)
      throws IAMServiceException, PermissionException;

  boolean isUserMemberOfGroup(long userId, long groupId) throws IAMServiceException;

  /** The attribute, or null where the user has none of that key and type. */
  AttributeDMO getAttribPreventException(String sessionId, long userId, String key, String type, boolean decrypt)
      throws IAMServiceException, PermissionException;

  void setAttrib(String sessionId, AttributeDMO attribute) throws IAMServiceException, PermissionException;

  void deleteAttrib(String sessionId, long userId, String key, String type) throws IAMServiceException, PermissionException;

  void addUserComment(String sessionId, long userId, String subject, String comment)
      throws IAMServiceException, PermissionException;
}
