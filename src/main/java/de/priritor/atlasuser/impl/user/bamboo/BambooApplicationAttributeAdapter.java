/*
 * Maps Bamboo users to attributes by using the username itself as the user key. Reading writes the
 * Crowd name under "ATTR_USER_KEY", and the key-to-name and name-to-key conversions both hand back
 * their input unchanged. Only the username-and-directory lookup calls the CrowdService. Updates
 * leave the result builder as it is, and no extra attribute keys are declared. Because key and
 * name are the same string, renaming a user also changes that user's key.
 */
package de.priritor.atlasuser.impl.user.bamboo;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adds application specific attributes to {@link AtlasUser}s.
 */
@BambooComponent
public class BambooApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {

    /**
     * Service library to access crowd session methods
     */
    private final CrowdService crowdService;

    @Autowired
    public BambooApplicationAttributeAdapter(@BambooImport CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.BAMBOO;
    }

    @Override
    public Collection<String> getKeys() {
        // An empty list means this adapter declares no application attribute keys of its own.
        return Collections.emptyList();
    }

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(User crowdUser, AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder, @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        // there is nothing to do here. We're taking our user key from the user name
        return resultBuilder;
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder, @Nullable Collection<String> knownKeys) {
        // The stored key is the plain Crowd name, which matches what getUserKeyForUsername returns
        // for the same user, e.g. "jdoe" maps to "jdoe".
        atlasUserBuilder.with("ATTR_USER_KEY", crowdUser.getName());
        return atlasUserBuilder;
    }

    @Nullable
    @Override
    public String getUsernameForKey(@Nonnull String key) {
        // Key and username are the same string here, so the key is returned as the name without
        // any lookup.
        return key;
    }

    @Nullable
    @Override
    public String getUserKeyForUsername(@Nonnull String username) {
        // This is the mirror of getUsernameForKey: the name is returned unchanged as the key.
        return username;
    }

    @Nullable
    @Override
    public UserKeyProvider.UsernameAndDirectory getUsernameAndDirectoryForUserKey(@Nonnull String userKey) {
        // Since the key is the username, it can be passed straight to the Crowd lookup by name.
        com.atlassian.crowd.embedded.api.User crowdUser = crowdService.getUser(userKey);
        if (crowdUser == null) {
            // An unknown key yields null rather than an exception.
            return null;
        }
        // The directory id comes from the Crowd user, so callers learn which directory holds the
        // account.
        return new UserKeyProvider.UsernameAndDirectory(crowdUser.getName(), crowdUser.getDirectoryId());
    }
}
