/* Stand-in for the Jira host API: the Jira error of a refused operation. */
package com.atlassian.jira.exception;

public class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }
}
