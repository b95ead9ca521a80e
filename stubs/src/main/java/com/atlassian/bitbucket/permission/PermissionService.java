/* Stand-in for the Bitbucket API: answers permission questions and lists grants. */
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface PermissionService {
    boolean hasGlobalPermission(ApplicationUser user, Permission permission);

    /** Whether the user holds the permission on any project or repository (or globally). */
    boolean hasAnyUserPermission(ApplicationUser user, Permission permission);

    /** Groups granted the global permission. */
    Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest);

    /** Users granted the global permission directly (not through a group). */
    Page<ApplicationUser> getGrantedUsers(Permission permission, PageRequest pageRequest);
}
