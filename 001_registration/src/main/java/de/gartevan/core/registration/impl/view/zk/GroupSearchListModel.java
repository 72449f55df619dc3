/*
 * Supplies search suggestions from the set of groups given at construction. Each getSubModel call
 * refills one shared sub-list with the groups whose name contains the trimmed query, ignoring
 * case, and sorts them by name in ascending order. The same list instance is returned every time,
 * so each query replaces the previous results.
 */
package de.gartevan.core.registration.impl.view.zk;

import de.gartevan.iam.iface.dmo.UserGroupDMO;

import java.util.Comparator;
import java.util.Set;

import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.ListSubModel;

/**
 * {@link ListModel} that can be used as {@link ListSubModel} to search groups by the provided names.
 * */
public class GroupSearchListModel extends ListModelList<UserGroupDMO> implements ListSubModel<UserGroupDMO> {

  private static final long serialVersionUID = 1L;

  private ListModelList<UserGroupDMO> subModel;
  private Set<UserGroupDMO> availableGroups;

  public GroupSearchListModel(final Set<UserGroupDMO> availableGroups) {
    this.availableGroups = availableGroups;
    subModel = new ListModelList<UserGroupDMO>();
  }

  @Override
  public ListModel<UserGroupDMO> getSubModel(final Object value, final int nRows) {
    // Cleared first so a blank or non-string query returns an empty list instead of the previous
    // matches.
    subModel.clear();
    if (value instanceof String) {
      final String query = ((String) value).trim();
      if (!query.isEmpty()) {
        // search matching groups by the given name
        for (final UserGroupDMO group : availableGroups) {
          if (nameMatches(group.getName(), query)) {
            subModel.add(group);
          }
        }
        subModel.sort(new Comparator<UserGroupDMO>() {
          @Override
          public int compare(final UserGroupDMO o1, final UserGroupDMO o2) {
            final String name1 = o1.getName();
            final String name2 = o2.getName();

            return name1.compareTo(name2);
          }
        }, true);
      }

    }
    return subModel;
  }

  private boolean nameMatches(final String name, final String query) {
    // Compares the lowercased forms as a substring match, e.g. the query "adm" matches the group
    // "Administrators".
    return name.toLowerCase().contains(query.toLowerCase());
  }
}
