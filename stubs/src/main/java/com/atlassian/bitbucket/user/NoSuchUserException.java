/* Stand-in for the Bitbucket API: thrown (unchecked) when a user does not exist. */
package com.atlassian.bitbucket.user;

public class NoSuchUserException extends RuntimeException {
    public NoSuchUserException(String message) {
        super(message);
    }
}
