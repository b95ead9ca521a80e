/* Stand-in for the Bitbucket API: the permissions the plugin checks. */
package com.atlassian.bitbucket.permission;

public enum Permission {
    LICENSED_USER, PROJECT_ADMIN, REPO_ADMIN, ADMIN, SYS_ADMIN
}
