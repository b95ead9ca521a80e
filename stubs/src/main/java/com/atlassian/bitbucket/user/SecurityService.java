/* Stand-in for the Bitbucket API: runs operations with an elevated permission. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

public interface SecurityService {
    EscalatedSecurityContext withPermission(Permission permission, String reason);
}
