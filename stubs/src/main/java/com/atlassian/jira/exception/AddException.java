/* Stand-in for the Jira host API: the Jira error of a failed add. */
package com.atlassian.jira.exception;

public class AddException extends Exception {
    public AddException(String message) {
        super(message);
    }
}
