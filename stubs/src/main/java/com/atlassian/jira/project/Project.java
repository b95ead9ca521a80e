/* Stand-in for the Jira host API: a Jira project. */
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.type.ProjectTypeKey;

import java.util.Collection;

public interface Project {
    Long getId();

    String getKey();

    ProjectTypeKey getProjectTypeKey();

    /** The default assignee type: 2 = project lead, 3 = unassigned. */
    Long getAssigneeType();

    String getLeadUserKey();

    Collection<ProjectComponent> getComponents();
}
