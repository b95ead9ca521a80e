/* Stand-in for the host's SAL API: a user's profile as the host shows it. */
package com.atlassian.sal.api.user;

import java.net.URI;

public interface UserProfile {
    UserKey getUserKey();

    String getUsername();

    String getFullName();

    String getEmail();

    /** The user's picture, relative to the base URL. */
    URI getProfilePictureUri();

    URI getProfilePictureUri(int width, int height);

    /** The user's profile page, relative to the base URL. */
    URI getProfilePageUri();
}
