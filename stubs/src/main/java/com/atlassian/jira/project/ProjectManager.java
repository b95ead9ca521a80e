/* Stand-in for the Jira host API: Jira's project manager. */
package com.atlassian.jira.project;

public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectObjByKey(String projectKey);

    Project getProjectByCurrentKey(String projectKey);
}
