/*
 * Decides, for Confluence, whether a user should be left out of a destructive operation because
 * they administer at least one space. The base class's admin check runs first, and this subclass
 * supplies only the platform-specific step. That step resolves the user from the key attribute and
 * asks the space manager for every space where that user may set space permissions. A non-empty
 * result marks the user for omission.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.atlasuser.api.user.AtlasUser;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
public class ConfluenceDestructiveOperationChecker extends DestructiveOperationChecker {

    private static final Logger log = LoggerFactory.getLogger(ConfluenceDestructiveOperationChecker.class);

    private final UserAccessor userAccessor;

    private final SpaceManager spaceManager;

    @Inject
    public ConfluenceDestructiveOperationChecker(
            @ConfluenceImport final UserAccessor userAccessor,
            @ConfluenceImport final SpaceManager spaceManager
    ) {
        this.userAccessor = userAccessor;
        this.spaceManager = spaceManager;
    }

    @Override
    protected boolean shouldOmitInternal(final AtlasUser atlasUser) {
        // The key attribute is required. A user record without it fails with IllegalStateException
        // instead of being quietly treated as not omitted.
        final String userKey = atlasUser.get("ATTR_USER_KEY")
                .orElseThrow(() -> new IllegalStateException("Not able to retrieve user key. User: " + atlasUser.getName()));

        return isSpaceAdmin(userAccessor.getUserByKey(new UserKey(userKey)), userKey);
    }

    private boolean isSpaceAdmin(final ConfluenceUser user, final String userKey) {
        final boolean debugEnabled = log.isDebugEnabled();
        // The clock is read only when debug logging is on. Otherwise the zero start value is never
        // used.
        final long startTime = debugEnabled ? System.nanoTime() : 0;

        // A key that no longer resolves to a Confluence user counts as not a space admin, so this
        // check does not omit such a user.
        if (user == null) {
            log.debug("User with key {} not found", userKey);
            return false;
        }

        // Permission to set space permissions is taken as the mark of a space administrator. The
        // query returns every space where the user holds it.
        final List<Space> spaces = spaceManager.getAllSpaces(SpacesQuery.newQuery()
                .forUser(user)
                .withPermission("SETSPACEPERMISSIONS")
                .build());

        var isAdmin = !spaces.isEmpty();

        if (debugEnabled) {
            long elapsedTime = System.nanoTime() - startTime;

            if (isAdmin) {
                // Space names are gathered only for the debug message. The decision rests solely
                // on whether the list is empty.
                List<String> spaceNames = new ArrayList<>();
                for (Space space : spaces) {
                    spaceNames.add(space.getName());
                }

                log.debug("User {} ({}) omitted - space administrator. Spaces: {}", user.getName(), userKey, spaceNames);
            }

            log.debug("Space admin check for user '{}' = {}, completed in {} nanoseconds", user.getName(), isAdmin, elapsedTime);
        }

        return isAdmin;
    }
}
