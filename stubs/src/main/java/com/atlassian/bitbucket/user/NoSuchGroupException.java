/* Stand-in for the Bitbucket API: thrown (unchecked) when a group does not exist. */
package com.atlassian.bitbucket.user;

public class NoSuchGroupException extends RuntimeException {
    public NoSuchGroupException(String message) {
        super(message);
    }
}
