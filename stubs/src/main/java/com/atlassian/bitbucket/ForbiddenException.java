/* Stand-in for the Bitbucket API: thrown (unchecked) when the current user lacks a permission for an operation. */
package com.atlassian.bitbucket;

public class ForbiddenException extends RuntimeException {
    public ForbiddenException(String message) {
        super(message);
    }
}
