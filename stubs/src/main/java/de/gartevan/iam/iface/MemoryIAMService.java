// Stand-in for the platform's identity management: accounts, passwords, groups, attributes, comments
// and sessions kept in memory; generated passwords are sent through the mail service.
package de.gartevan.iam.iface;

import de.gartevan.dip.desktop.common.iface.ZkUtils;
import de.gartevan.emailgenerator.iface.mail.MailException;
import de.gartevan.emailgenerator.iface.mail.MailServiceBF;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.log4j.Logger;

public class MemoryIAMService implements I_IAMService {

  private static final Logger log = Logger.getLogger(MemoryIAMService.class);

  private final MailServiceBF                         mailService;
  private final Map<Long, UserAccountDMO>             accounts   = new LinkedHashMap<>();
  private final Map<Long, String>                     passwords  = new HashMap<>();
  private final Map<Long, UserGroupDMO>               groups     = new LinkedHashMap<>();
  private final Map<Long, Set<Long>>                  members    = new HashMap<>();
  private final Map<Long, Set<Long>>                  assigners  = new HashMap<>();
  private final Map<Long, Map<String, AttributeDMO>>  attributes = new HashMap<>();
  private final Map<Long, List<String>>               comments   = new HashMap<>();
  private final Map<String, Long>                     sessions   = new HashMap<>();
  private final List<String>                          csvLines   = new ArrayList<>();
  private long                                        nextId     = 1;

  public MemoryIAMService(final MailServiceBF mailService) {
    this.mailService = mailService;
  }

  /** Seeds an account with its password; returns its user id. */
  public synchronized long addAccount(final UserAccountDMO account, final String password) {
    final long id = this.nextId++;
    account.getUser().setUserOID(id);
    this.accounts.put(id, account);
    this.passwords.put(id, password);
    return id;
  }

  @Override
  public synchronized String login(final AuthenticationTicketDMO ticket) throws PermissionException {
    final UserAccountDMO account = this.findByLogin(ticket.getLogin());
    final long now = System.currentTimeMillis();
    if (account == null || ticket.getPassword() == null
        || !ticket.getPassword().equals(this.passwords.get(account.getUser().getUserOID()))) {
      throw new PermissionException("Wrong login or password for " + ticket.getLogin());
    }
    if (!account.isReleased()) {
      throw new PermissionException("Account " + ticket.getLogin() + " is not released");
    }
    if (now < account.getValidFrom() || (account.getValidTo() > 0 && now > account.getValidTo())) {
      throw new PermissionException("Account " + ticket.getLogin() + " is not valid now");
    }
    final String sessionId = UUID.randomUUID().toString();
    this.sessions.put(sessionId, account.getUser().getUserOID());
    return sessionId;
  }

  @Override
  public synchronized void logout(final String sessionId) {
    if (sessionId != null) {
      this.sessions.remove(sessionId);
    }
  }

  @Override
  public synchronized void touch(final String sessionId) throws IAMServiceException {
    this.sessionUser(sessionId);
  }

  @Override
  public synchronized UserSessionDMO getUserSessionData(final String sessionId) throws IAMServiceException {
    return new UserSessionDMO(sessionId, this.accounts.get(this.sessionUser(sessionId)));
  }

  @Override
  public synchronized UserAccountDMO getAccountById(final String sessionId, final long userId) throws IAMServiceException {
    this.sessionUser(sessionId);
    return this.account(userId);
  }

  @Override
  public synchronized UserDMO getUserByLogin(final String sessionId, final String login) throws IAMServiceException {
    this.sessionUser(sessionId);
    final UserAccountDMO account = this.findByLogin(login);
    if (account == null) {
      throw new IAMServiceException(1, "Unknown login " + login);
    }
    return account.getUser();
  }

  @Override
  public synchronized UserDMO[] getUsersByIds(final String sessionId, final long[] userIds) throws IAMServiceException {
    this.sessionUser(sessionId);
    final List<UserDMO> users = new ArrayList<>();
    for (final long id : userIds) {
      if (this.accounts.containsKey(id)) {
        users.add(this.accounts.get(id).getUser());
      }
    }
    return users.toArray(new UserDMO[0]);
  }

  @Override
  public synchronized UserSearchResultDMO searchAccounts(final String sessionId, final SearchConditionDMO condition)
      throws IAMServiceException {
    this.sessionUser(sessionId);
    final String name = condition.getName() == null ? "" : condition.getName().toLowerCase(Locale.ROOT);
    final String[] types = condition.getRestrictingUserAccountTypes();
    final List<UserAccountDMO> found = new ArrayList<>();
    for (final UserAccountDMO account : this.accounts.values()) {
      final UserDMO user = account.getUser();
      final String text = (user.getLogin2() + " " + user.getFirstName() + " " + user.getLastName() + " "
          + user.getEmail()).toLowerCase(Locale.ROOT);
      if ((types == null || ArrayUtils.contains(types, account.getType())) && text.contains(name)) {
        found.add(account);
      }
    }
    return new UserSearchResultDMO(found.toArray(new UserAccountDMO[0]));
  }

  @Override
  public synchronized long createAccount(final String sessionId, final String login, final boolean linkWithLDAP,
      final long templateUserId) throws IAMServiceException {
    this.sessionUser(sessionId);
    if (this.findByLogin(login) != null) {
      throw new IAMServiceException(4, "Login " + login + " exists");
    }
    final UserDMO user = new UserDMO();
    user.setLogin1(login);
    user.setLogin2(login);
    final UserAccountDMO account = new UserAccountDMO();
    account.setUser(user);
    account.setLinkedWithLDAP(linkWithLDAP);
    final long id = this.addAccount(account, null);
    for (final Map.Entry<Long, Set<Long>> group : this.members.entrySet()) {
      if (group.getValue().contains(templateUserId)) {
        group.getValue().add(id);
      }
    }
    return id;
  }

  @Override
  public synchronized void updateAccount(final String sessionId, final UserAccountDMO account) throws IAMServiceException {
    this.sessionUser(sessionId);
    this.account(account.getUser().getUserOID());
    this.accounts.put(account.getUser().getUserOID(), account);
  }

  @Override
  public synchronized void removeUser(final String sessionId, final long userId) throws IAMServiceException {
    this.sessionUser(sessionId);
    this.account(userId);
    this.accounts.remove(userId);
    this.passwords.remove(userId);
    this.attributes.remove(userId);
    this.comments.remove(userId);
    this.sessions.values().removeIf(id -> id == userId);
    for (final Set<Long> users : this.members.values()) {
      users.remove(userId);
    }
  }

  @Override
  public synchronized void changeForeignPasswd(final String sessionId, final long userId, final String password)
      throws IAMServiceException, PasswordException {
    this.sessionUser(sessionId);
    this.account(userId);
    if (password == null || password.isEmpty()) {
      throw new PasswordException("The password must not be empty");
    }
    this.passwords.put(userId, password);
  }

  @Override
  public synchronized void generatePasswordAndSendMail(final String login, final String subjectTemplateId,
      final String messageTemplateId, final Map<String, Object> values, final String from) throws IAMServiceException {
    final UserAccountDMO account = this.findByLogin(login);
    if (account == null) {
      throw new IAMServiceException(1, "Unknown login " + login);
    }
    final String password = RandomStringUtils.randomAlphanumeric(12);
    this.passwords.put(account.getUser().getUserOID(), password);
    final Map<String, Object> mailValues = new HashMap<>(values);
    mailValues.put("login", login);
    mailValues.put("password", password);
    try {
      this.mailService.sendMail(from, Collections.singleton(account.getUser().getEmail()), subjectTemplateId,
          messageTemplateId, mailValues, ZkUtils.getLocaleFromLanguageId(account.getUser().getLanguageId()));
    } catch (final MailException e) {
      throw new IAMServiceException(3, "Unable to send the password mail to " + login + ": " + e.getMessage());
    }
  }

  @Override
  public synchronized void writeAccountInformationCSVEntry(final String login, final String action,
      final String information) {
    final String line = String.join(";", String.valueOf(System.currentTimeMillis()), login, action, information);
    this.csvLines.add(line);
    log.info("Account information: " + line);
  }

  public synchronized List<String> getAccountInformationCSV() {
    return new ArrayList<>(this.csvLines);
  }

  @Override
  public synchronized UserGroupDMO[] getAllGroups() {
    return this.groups.values().toArray(new UserGroupDMO[0]);
  }

  @Override
  public synchronized UserGroupDMO[] getGroupsByIds(final long[] groupIds) {
    final List<UserGroupDMO> found = new ArrayList<>();
    for (final long id : groupIds) {
      if (this.groups.containsKey(id)) {
        found.add(this.groups.get(id));
      }
    }
    return found.toArray(new UserGroupDMO[0]);
  }

  @Override
  public synchronized UserDMO[] getGroupAssigner(final String sessionId, final long groupId) throws IAMServiceException {
    final Set<Long> ids = this.assigners.getOrDefault(groupId, Collections.emptySet());
    return this.getUsersByIds(sessionId, ArrayUtils.toPrimitive(ids.toArray(new Long[0])));
  }

  @Override
  public synchronized long writeGroup(final String sessionId, final UserGroupDMO group, final long[] assignerIds)
      throws IAMServiceException {
    this.sessionUser(sessionId);
    if (group.getOID() < 0) {
      group.setOID(this.nextId++);
      this.members.put(group.getOID(), new HashSet<>());
    }
    this.groups.put(group.getOID(), group);
    this.assigners.put(group.getOID(), new HashSet<>(Arrays.asList(ArrayUtils.toObject(assignerIds))));
    return group.getOID();
  }

  @Override
  public synchronized void updateUsersOfGroup(final String sessionId, final long groupId, final long[] addedUserIds,
      final long[] removedUserIds) throws IAMServiceException, PermissionException {
    final long sessionUser = this.sessionUser(sessionId);
    if (!this.groups.containsKey(groupId)) {
      throw new IAMServiceException(5, "Unknown group " + groupId);
    }
    if (!this.assigners.get(groupId).contains(sessionUser)) {
      throw new PermissionException("User " + sessionUser + " may not assign group " + groupId);
    }
    this.members.get(groupId).addAll(Arrays.asList(ArrayUtils.toObject(addedUserIds)));
    this.members.get(groupId).removeAll(Arrays.asList(ArrayUtils.toObject(removedUserIds)));
  }

  @Override
  public synchronized boolean isUserMemberOfGroup(final long userId, final long groupId) {
    return this.members.getOrDefault(groupId, Collections.emptySet()).contains(userId);
  }

  @Override
  public synchronized AttributeDMO getAttribPreventException(final String sessionId, final long userId,
      final String key, final String type, final boolean decrypt) throws IAMServiceException {
    this.sessionUser(sessionId);
    return this.attributes.getOrDefault(userId, Collections.emptyMap()).get(key + "|" + type);
  }

  @Override
  public synchronized void setAttrib(final String sessionId, final AttributeDMO attribute) throws IAMServiceException {
    this.sessionUser(sessionId);
    this.account(attribute.getUserOID());
    this.attributes.computeIfAbsent(attribute.getUserOID(), id -> new HashMap<>())
        .put(attribute.getKey() + "|" + attribute.getType(), attribute);
  }

  @Override
  public synchronized void deleteAttrib(final String sessionId, final long userId, final String key, final String type)
      throws IAMServiceException {
    this.sessionUser(sessionId);
    this.attributes.getOrDefault(userId, new HashMap<>()).remove(key + "|" + type);
  }

  @Override
  public synchronized void addUserComment(final String sessionId, final long userId, final String subject,
      final String comment) throws IAMServiceException {
    this.sessionUser(sessionId);
    this.account(userId);
    this.comments.computeIfAbsent(userId, id -> new ArrayList<>()).add(subject + comment);
  }

  public synchronized List<String> getComments(final long userId) {
    return new ArrayList<>(this.comments.getOrDefault(userId, Collections.emptyList()));
  }

  private long sessionUser(final String sessionId) throws IAMServiceException {
    final Long userId = sessionId == null ? null : this.sessions.get(sessionId);
    if (userId == null) {
      throw new IAMServiceException(2, "Session " + sessionId + " is not valid");
    }
    return userId;
  }

  private UserAccountDMO account(final long userId) throws IAMServiceException {
    final UserAccountDMO account = this.accounts.get(userId);
    if (account == null) {
      throw new IAMServiceException(1, "Unknown user " + userId);
    }
    return account;
  }

  private UserAccountDMO findByLogin(final String login) {
    for (final UserAccountDMO account : this.accounts.values()) {
      if (login != null && (login.equalsIgnoreCase(account.getUser().getLogin1())
          || login.equalsIgnoreCase(account.getUser().getLogin2()))) {
        return account;
      }
    }
    return null;
  }
}
