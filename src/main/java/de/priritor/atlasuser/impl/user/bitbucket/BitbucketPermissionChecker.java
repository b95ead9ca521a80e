/*
 * Answers whether a named Bitbucket user holds the global ADMIN or SYS_ADMIN permission. Each
 * check runs under a temporary SYS_ADMIN permission granted through the SecurityService, so both
 * the lookup and the permission test are done with elevated rights. The user is found by name
 * through UserService, and PermissionService is then asked about the permission. A name with no
 * Bitbucket user raises UserNotFoundException from inside the callback instead of returning false.
 */
package de.priritor.atlasuser.impl.user.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.impl.user.PermissionChecker;

import jakarta.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * check user permissions in the Bitbucket context
 */
@BitbucketComponent
public class BitbucketPermissionChecker implements PermissionChecker {

    /**
     * Service library to perform actions with temporary permissions.
     */
    private final SecurityService securityService;

    /**
     * user service
     */
    private final UserService userService;

    /**
     * permission service
     */
    private final PermissionService permissionService;

    @Autowired
    public BitbucketPermissionChecker(
            @BitbucketImport SecurityService securityService,
            @BitbucketImport UserService userService,
            @BitbucketImport PermissionService permissionService
    ) {
        this.securityService = securityService;
        this.userService = userService;
        this.permissionService = permissionService;
    }

    @Override
    public boolean isAdmin(@Nonnull String username) throws UserNotFoundException {
        // The security context's call passes back the callback's boolean and also lets its
        // UserNotFoundException through to the caller.
        return securityService
                .withPermission(Permission.SYS_ADMIN, "Check admin permission for user")
                .call(() -> {
                    ApplicationUser applicationUser = userService.getUserByName(username, true);
                    if (applicationUser != null) {
                        // This tests only the global ADMIN permission for the resolved user.
                        return permissionService.hasGlobalPermission(applicationUser, Permission.ADMIN);
                    } else {
                        // Throwing here lets callers tell a missing user apart from a user who
                        // simply lacks the permission.
                        throw new UserNotFoundException("Could not load userProfile for " + username);
                    }
                });

    }

    @Override
    public boolean isSysAdmin(@Nonnull String username) throws UserNotFoundException {
        return securityService
                .withPermission(Permission.SYS_ADMIN, "Check sysadmin permission for user")
                .call(() -> {
                    ApplicationUser applicationUser = userService.getUserByName(username, true);
                    if (applicationUser != null) {
                        // This is the same flow as isAdmin, but it tests the global SYS_ADMIN
                        // permission instead.
                        return permissionService.hasGlobalPermission(applicationUser, Permission.SYS_ADMIN);
                    } else {
                        throw new UserNotFoundException("Could not load userProfile for " + username);
                    }
                });

    }

}
