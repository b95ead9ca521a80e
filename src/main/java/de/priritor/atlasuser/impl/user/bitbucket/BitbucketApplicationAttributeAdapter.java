/*
 * Links Crowd users to Bitbucket users, using the numeric Bitbucket user id, written as a decimal
 * string, as the user key. Reading attributes and reading the last authentication time both run
 * under a temporary SYS_ADMIN permission granted through the SecurityService. Both find the
 * Bitbucket user by its Crowd name via UserService, then get the last authentication timestamp
 * from UserAdminService details. The key conversions switch between id and name through
 * UserService. The username-and-directory lookup chains the key-to-name conversion with a
 * CrowdService lookup. Updates write nothing back, and no extra attribute keys are declared.
 */
package de.priritor.atlasuser.impl.user.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adds application specific attributes to {@link AtlasUser}s.
 */
@BitbucketComponent
public class BitbucketApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {

    /**
     * Service library to perform actions with temporary permissions.
     */
    private final SecurityService securityService;

    /**
     * user service
     */
    private final UserService userService;

    /**
     * user admin service
     */
    private final UserAdminService userAdminService;

    /**
     * Service library to access crowd session methods
     */
    private final CrowdService crowdService;

    @Autowired
    public BitbucketApplicationAttributeAdapter(@BitbucketImport SecurityService securityService,
                                                @BitbucketImport UserService userService,
                                                @BitbucketImport UserAdminService userAdminService,
                                                @BitbucketImport CrowdService crowdService
    ) {
        this.securityService = securityService;
        this.userService = userService;
        this.userAdminService = userAdminService;
        this.crowdService = crowdService;
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.BITBUCKET;
    }

    /**
     * Returns the stash provided application attributes.
     *
     * @return the stash provided application attributes.
     */
    @Override
    public Collection<String> getKeys() {
        return Collections.emptyList();
    }

    @Nullable
    @Override
    public String getUsernameForKey(@Nonnull String key) {
        // The key must be a decimal id: "42" becomes id 42, while a non-numeric key such as "abc"
        // makes Integer.parseInt throw a NumberFormatException.
        int id = Integer.parseInt(key);
        ApplicationUser applicationUser = userService.getUserById(id, true);
        // An id with no matching Bitbucket user gives null instead of an exception.
        if (applicationUser == null) {
            return null;
        }
        return applicationUser.getName();

    }

    @Nullable
    @Override
    public String getUserKeyForUsername(@Nonnull String username) {
        ApplicationUser user = userService.getUserByName(username, true);
        if (user == null) {
            return null;
        }
        // The id is turned into its decimal string, e.g. 42 becomes "42", which is the same form
        // that getUsernameForKey parses back.
        return String.valueOf(user.getId());
    }

    @Nullable
    @Override
    public UserKeyProvider.UsernameAndDirectory getUsernameAndDirectoryForUserKey(@Nonnull String userKey) {
        // The lookup takes two steps, key to Bitbucket name and then name to Crowd user, and a
        // miss at either step gives null.
        String username = getUsernameForKey(userKey);
        if (username == null) {
            return null;
        }
        // Crowd is asked by name because it supplies the directory id, which the Bitbucket user
        // lookup here does not return.
        User crowdUser = crowdService.getUser(username);
        if (crowdUser == null) {
            return null;
        }
        return new UserKeyProvider.UsernameAndDirectory(crowdUser.getName(), crowdUser.getDirectoryId());
    }

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(com.atlassian.crowd.model.user.User crowdUser, AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder, @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        // Nothing is written back to Bitbucket, so the result builder is handed back unchanged.
        return resultBuilder;
    }

    /**
     * Loads the Bitbucket user id and the last authentication timestamp and adds them as attributes.
     */
    @Override
    public AtlasUserBuilder readApplicationAttributes(com.atlassian.crowd.model.user.User crowdUser, AtlasUserBuilder atlasUserBuilder, @Nullable Collection<String> knownKeys) {
        // we're read-only accessing Bitbucket user ids
        securityService
                .withPermission(Permission.SYS_ADMIN, "Read Bitbucket id of user")
                .call(() -> {
                    // When Bitbucket has no user with this Crowd name, the builder gets no
                    // attributes and no error is raised.
                    ApplicationUser applicationUser = userService.getUserByName(crowdUser.getName(), true);
                    if (applicationUser != null) {
                        // The key is written as the decimal id, the same form that
                        // getUserKeyForUsername produces.
                        atlasUserBuilder.with("ATTR_USER_KEY", String.valueOf(applicationUser.getId()));

                        DetailedUser detailedUser = userAdminService.getUserDetails(applicationUser);
                        Date lastAuthentication = detailedUser.getLastAuthenticationTimestamp();
                        // A null timestamp leaves the attribute out rather than writing an empty
                        // value.
                        if (lastAuthentication != null) {
                            // Date.getTime gives milliseconds since the epoch, and that number is
                            // stored as a decimal string.
                            atlasUserBuilder.with("ATTR_BITBUCKET_LAST_AUTHENTICATED", String.valueOf(lastAuthentication.getTime()));
                        }
                    }
                    // The callback has to return a value, but the result is ignored because the
                    // builder is changed in place.
                    return null;
                });

        return atlasUserBuilder;
    }

    /**
     * Returns the last authentication time in epoch milliseconds under an elevated SYS_ADMIN
     * context. It returns AtlasUserKeys.NO_TIMESTAMP_AVAILABLE when no Bitbucket user has the
     * Crowd name or when that user has no recorded timestamp.
     */
    @Override
    public long getLastAuthenticatedFromApplicationLevel(com.atlassian.crowd.model.user.User crowdUser) {
        // we're read-only accessing last login
        return securityService
                .withPermission(Permission.SYS_ADMIN, "Read last authentication timestamp")
                .call(() -> {
                    ApplicationUser applicationUser = userService.getUserByName(crowdUser.getName(), true);
                    if (applicationUser != null) {
                        DetailedUser detailedUser = userAdminService.getUserDetails(applicationUser);
                        Date lastAuthentication = detailedUser.getLastAuthenticationTimestamp();
                        if (lastAuthentication != null) {
                            return lastAuthentication.getTime();
                        }
                    }
                    return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
                });
    }

}
