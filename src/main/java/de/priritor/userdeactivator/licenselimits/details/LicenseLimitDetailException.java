/*
 * Checked exception for failures while working out license limit details, with constructors for a
 * message, a cause, or both.
 */
package de.priritor.userdeactivator.licenselimits.details;

public class LicenseLimitDetailException extends Exception {

    public LicenseLimitDetailException(String message) {
        super(message);
    }

    public LicenseLimitDetailException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseLimitDetailException(Throwable cause) {
        super(cause);
    }
}
