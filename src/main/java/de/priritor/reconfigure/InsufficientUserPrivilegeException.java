package de.priritor.reconfigure;

/**
 * Thrown by {@link PrivilegeChecker} when the request's user lacks the required privilege; the
 * {@link InsufficientUserPrivilegeExceptionMapper} answers 401 for anonymous requests and 403
 * otherwise.
 */
public class InsufficientUserPrivilegeException extends Exception {

    /**
     * Chooses the status: true gives 401 (log in), false gives 403 (logged in but not allowed).
     */
    private final boolean anonymous;

    public InsufficientUserPrivilegeException(String message, boolean anonymous) {
        super(message);
        this.anonymous = anonymous;
    }

    /**
     * @return true if no user is logged in on the request
     */
    public boolean isAnonymous() {
        return anonymous;
    }
}
