/* Stand-in for the Jira host API: the per-user property sets of Jira. */
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {
    PropertySet getPropertySet(ApplicationUser user);
}
