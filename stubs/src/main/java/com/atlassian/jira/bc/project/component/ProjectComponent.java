/* Stand-in for the Jira host API: a component of a Jira project. */
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent {
    Long getId();

    String getName();

    Long getProjectId();

    /** The user key of the component lead, or null. */
    String getLead();
}
