/* Stand-in for the host's SAL API: a user's locale. */
package com.atlassian.sal.api.message;

import com.atlassian.sal.api.user.UserKey;

import java.util.Locale;

public interface LocaleResolver {
    Locale getLocale(UserKey userKey);
}
