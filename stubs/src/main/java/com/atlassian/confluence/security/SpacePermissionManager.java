/* Stand-in for the Confluence host API: global and space permissions held by groups. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;

import java.util.Map;

public interface SpacePermissionManager {
    /** Whether the group holds the permission in the space, or globally when space is null. */
    boolean groupHasPermission(String permissionType, Space space, String groupName);

    /** Group name -> permission id of each group holding the permission (globally when space is null). */
    Map<String, Long> getGroupsForPermissionType(String permissionType, Space space);
}
