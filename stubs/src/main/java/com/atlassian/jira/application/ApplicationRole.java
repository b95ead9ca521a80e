/* Stand-in for the Jira host API: a Jira application role (an application with the groups giving access). */
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;

import java.util.Set;

public interface ApplicationRole {
    ApplicationKey getKey();

    Set<Group> getGroups();
}
