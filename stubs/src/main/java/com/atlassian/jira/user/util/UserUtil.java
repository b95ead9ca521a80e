/* Stand-in for the Jira host API: Jira's user utility: group membership changes and leads. */
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface UserUtil {
    void addUserToGroup(Group group, ApplicationUser user) throws PermissionException, AddException;

    void removeUserFromGroup(Group group, ApplicationUser user) throws PermissionException, RemoveException;

    /** The project components this user leads. */
    Collection<ProjectComponent> getComponentsUserLeads(ApplicationUser user);

    /** The projects this user leads. */
    Collection<Project> getProjectsLeadBy(ApplicationUser user);

    /** The active system administrators. */
    Collection<ApplicationUser> getJiraSystemAdministrators();
}
