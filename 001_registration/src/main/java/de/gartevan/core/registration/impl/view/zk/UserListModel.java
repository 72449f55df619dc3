/*
 * Holds the users selected in this ListModelList and, through getSubModel, turns typed text into
 * an IAM account search whose matches fill a reused sub-model of suggestions. The session id and
 * IAM service given to the constructor are what each search runs with. Users already in the
 * selection are filtered out of the suggestions, so the same user is not offered twice.
 */
package de.gartevan.core.registration.impl.view.zk;

import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.SearchConditionDMO;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.dmo.UserSearchResultDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;
import de.gartevan.iam.iface.util.UserDMOUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.ListSubModel;

public class UserListModel extends ListModelList<UserDMO> implements ListSubModel<UserDMO> {

    private static final Logger log = Logger.getLogger(UserListModel.class);

    private static final long serialVersionUID = -8811332078730052312L;

    private transient I_IAMService iamService;

    private String sessionId;

    private transient ListModelList<UserDMO> subModel;

    public UserListModel(String pSessionId, I_IAMService pIamService) {
        this.sessionId = pSessionId;
        this.iamService = pIamService;
        subModel = new ListModelList<UserDMO>();
    }

    @Override
    public ListModel<UserDMO> getSubModel(Object value, int nRows) {
        // The same sub-model instance is cleared and refilled on each call, so a model returned
        // earlier changes too; input that is not a String, or is blank after trimming, gets it
        // back empty.
        subModel.clear();
        if (value instanceof String) {
            String query = ((String) value).trim();
            if (!query.isEmpty()) {
                SearchConditionDMO sc = new SearchConditionDMO();
                sc.setName(query);
                try {
                    UserSearchResultDMO result = iamService.searchAccounts(sessionId, sc);
                    // Collects the OIDs of the current selection; found accounts whose user OID is
                    // among them are skipped.
                    long[] ids = UserDMOUtil.extractIds(getSelection().toArray(new UserDMO[0]));
                    for (UserAccountDMO account : result.getUsers()) {
                        if (!ArrayUtils.contains(ids, account.getUser().getUserOID())) {
                            subModel.add(account.getUser());
                        }
                    }
                } catch (IAMServiceException | PermissionException e) {
                    // Failures are only logged; the suggestions stay as gathered so far, which is
                    // empty when the search call itself fails.
                    log.fatal("Unable to search for accounts", e);
                }
            }
        }
        return subModel;
    }

}
