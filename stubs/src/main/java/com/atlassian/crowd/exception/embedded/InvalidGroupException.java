/* Stand-in for the Crowd embedded exception API: thrown when a group cannot be created (its name is taken or invalid). */
package com.atlassian.crowd.exception.embedded;

public class InvalidGroupException extends Exception {
    public InvalidGroupException(String message) {
        super(message);
    }
}
