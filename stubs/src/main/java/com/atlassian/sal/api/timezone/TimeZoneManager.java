/* Stand-in for the host's SAL API: a user's time zone. */
package com.atlassian.sal.api.timezone;

import com.atlassian.sal.api.user.UserKey;

import java.util.TimeZone;

public interface TimeZoneManager {
    TimeZone getUserTimeZone(UserKey userKey);
}
