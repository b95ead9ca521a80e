/* Stand-in for the Confluence host API: thrown when Confluence's licence is missing or cannot be read. */
package com.atlassian.confluence.license.exception;

public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
