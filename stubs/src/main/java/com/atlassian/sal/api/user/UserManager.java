/* Stand-in for the host's SAL API: users, the request's logged-in user and admin rights. */
package com.atlassian.sal.api.user;

import jakarta.servlet.http.HttpServletRequest;

public interface UserManager {
    /** The profile of the user logged in on the request, or null. */
    UserProfile getRemoteUser(HttpServletRequest request);

    UserKey getRemoteUserKey(HttpServletRequest request);

    /** The profile of the user with this name, or null. */
    UserProfile getUserProfile(String username);

    /** The profile of the user with this key, or null. */
    UserProfile getUserProfile(UserKey userKey);

    boolean isAdmin(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);

    boolean isUserInGroup(UserKey userKey, String group);
}
