/* Stand-in for the Jira host API: a Jira issue. */
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface Issue {
    Long getId();

    String getKey();

    Long getProjectId();

    Project getProjectObject();

    /** The assignee, or null when unassigned. */
    ApplicationUser getAssignee();

    ApplicationUser getCreator();

    Collection<ProjectComponent> getComponents();
}
