/*
 * Orders ContactGroup objects for SystemGroupCache.getDefaultGroup, where the first item wins. A
 * null group sorts first, and state 1 sorts before any other state. After that, a title ranked in
 * the owner's priority table sorts before an unranked one, and two ranked titles compare by rank.
 * For two unranked titles, a group with an account name comes first; otherwise the natural title
 * order decides.
 */
package com.daltavia.sprite.helper;

import com.daltavia.sprite.contact.ContactGroup;

import java.util.Comparator;

final class GroupPriorityComparator implements Comparator {
	final SystemGroupCache owner;

	GroupPriorityComparator(SystemGroupCache owner) {
		this.owner = owner;
	}

	public final int compare(Object arg0, Object arg1) {
		int ret;
		ContactGroup group1 = (ContactGroup) arg0;
		ContactGroup group2 = (ContactGroup) arg1;

		if (group1 == null) {
			ret = -1;
		} else {
			if (group2 == null) {
				ret = 1;
			} else {
				if ((group1.getState() == 1)
						&& (group2.getState() != 1)) {
					ret = -1;
				} else {
					if ((group1.getState() != 1)
							&& (group2.getState() == 1)) {
						ret = 1;
					} else {
						Integer priority1 = (Integer) owner.priorityByName.get(group1.getTitle());
						Integer priority2 = (Integer) owner.priorityByName.get(group2.getTitle());
						if ((priority1 == null) && (priority2 == null)) {
							if ((group1.getAccountName() != null) && (group2.getAccountName() == null)) {
								ret = -1;
							} else {
								if ((group1.getAccountName() == null) && (group2.getAccountName() != null)) {
									ret = 1;
								} else {
									// Titles must be non-null here. Example: unranked titles
									// "Family" and "Work" whose account names are both set give a
									// negative result, so "Family" is picked.
									ret = group1.getTitle().compareTo(group2.getTitle());
								}
							}
						} else {
							if (priority1 == null) {
								ret = 1;
							} else {
								if (priority2 == null)
									ret = -1;
								else
									ret = priority1.compareTo(priority2);
							}
						} // end if
					} // end if
				} // end if
			} // end if
		} // end if

		return ret;
	}
}
