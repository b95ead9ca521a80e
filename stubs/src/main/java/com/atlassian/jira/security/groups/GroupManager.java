/* Stand-in for the Jira host API: Jira's group manager. */
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;

public interface GroupManager {
    /** Creates the group in the first writable directory. */
    Group createGroup(String groupName) throws OperationNotPermittedException, InvalidGroupException;
}
