/* Stand-in for the host's SAL API: the URI of the host's login page. */
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    /** The login page, returning to the given URI after login; relative to the base URL. */
    URI getLoginUri(URI returnUri);
}
