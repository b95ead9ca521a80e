package de.priritor.reconfigure;

/**
 * Thrown by {@link PrivilegeChecker#requireWebSudo} when the request needs an elevated
 * (web sudo) session and has none; the {@link WebSudoRequiredExceptionMapper} answers 401.
 */
public class WebSudoRequiredException extends Exception {

    /**
     * Checked, so callers of requireWebSudo must declare it or handle it.
     */
    public WebSudoRequiredException(String message) {
        super(message);
    }
}
