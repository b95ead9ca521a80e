/*
 * Declares admin and system-admin checks by username, which throw UserNotFoundException when the
 * user cannot be resolved.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.exception.UserNotFoundException;

import jakarta.annotation.Nonnull;

public interface PermissionChecker {
   boolean isAdmin(@Nonnull String username) throws UserNotFoundException;

   boolean isSysAdmin(@Nonnull String username) throws UserNotFoundException;
}
