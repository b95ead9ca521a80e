/* Stand-in for the Bitbucket API: thrown (unchecked) when an operation would exceed the licensed user limit. */
package com.atlassian.bitbucket.license;

public class LicenseLimitException extends RuntimeException {
    public LicenseLimitException(String message) {
        super(message);
    }
}
