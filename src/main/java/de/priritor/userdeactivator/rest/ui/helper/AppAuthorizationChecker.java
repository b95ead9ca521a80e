package de.priritor.userdeactivator.rest.ui.helper;

/**
 * Per-host check of whether a user may use the host application; each implementation decides what
 * the key means.
 */
public interface AppAuthorizationChecker {

	/**
	 * Checks if user with given {@code userKey} has authorized access to application identified by given {@code applicationKey}.
	 *
	 * @param userKey
	 * 		key of the user which is checked for access
	 * @param applicationKey
	 * 		the key of application through which access is checked
	 * @return {@code true} if user has access to the application; otherwise {@code false}
	 */
	boolean isUserAuthorized(String userKey, String applicationKey);
}
