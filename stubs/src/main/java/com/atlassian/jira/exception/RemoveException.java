/* Stand-in for the Jira host API: the Jira error of a failed removal. */
package com.atlassian.jira.exception;

public class RemoveException extends Exception {
    public RemoveException(String message) {
        super(message);
    }
}
