/* Stand-in for the Jira host API: the errors of a Jira service call. */
package com.atlassian.jira.util;

import java.util.Collection;

public interface ErrorCollection {
    Collection<String> getErrorMessages();

    boolean hasAnyErrors();
}
