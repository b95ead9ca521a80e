/* Stand-in for the Bitbucket API: thrown (unchecked) when an operation would break the data's integrity (e.g. a group that already exists). */
package com.atlassian.bitbucket;

public class IntegrityException extends RuntimeException {
    public IntegrityException(String message) {
        super(message);
    }
}
