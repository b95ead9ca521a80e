/*
 * Sets the shared rule for whether a user must be skipped by a destructive operation. Admins and
 * sysadmins are always skipped; for everyone else, the subclass's platform check decides unless
 * the operation is forced.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import de.priritor.atlasuser.api.user.AtlasUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DestructiveOperationChecker {

    private static final Logger log = LoggerFactory.getLogger(DestructiveOperationChecker.class);

    public final boolean shouldOmit(final AtlasUser atlasUser, final boolean forced) {
        // Because of short-circuiting, forced bypasses only shouldOmitInternal, never the admin
        // check. The subclass check is not called at all for admins or for forced runs.
        return isAdmin(atlasUser) || (!forced && shouldOmitInternal(atlasUser));
    }

    protected abstract boolean shouldOmitInternal(AtlasUser atlasUser);

    private boolean isAdmin(final AtlasUser atlasUser) {
        if (atlasUser.isAdminOrSysAdmin()) {
            if (log.isDebugEnabled()) {
                log.debug("User {} ({}) omitted - is admin or sysadmin", atlasUser.getName(), atlasUser.get("ATTR_USER_KEY")
                        .orElseThrow(
                                () -> new IllegalStateException("Not able to retrieve user key. User: " + atlasUser.getName())
                        )
                );
            }
            return true;
        }

        return false;
    }
}
