/* Stand-in for the Confluence host API: the per-thread cache of users' profile pictures. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;

import java.util.HashMap;
import java.util.Map;

public final class ThreadLocalProfilePictureCache {
    private static final ThreadLocal<Map<String, ProfilePictureInfo>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadLocalProfilePictureCache() {
    }

    public static void cacheHasProfilePicture(ConfluenceUser user, ProfilePictureInfo info) {
        CACHE.get().put(user.getKey().getStringValue(), info);
    }
}
