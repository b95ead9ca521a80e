/*
 * Validation failure raised when a user with the same username exists in a directory further down
 * the search order. It always reports under the key "ATTR_NAME", and the message names the
 * directory id and the directories where the user was found.
 */
package de.priritor.atlasuser.api.exception;

import de.priritor.atlasuser.api.user.AtlasUser;

import jakarta.annotation.Nonnull;

public class UserPresentInALowerDirectoryException extends AtlasUserValidationFailedException {

    public UserPresentInALowerDirectoryException(@Nonnull AtlasUser atlasUser, @Nonnull String directoryId, @Nonnull String directoriesInWhichTheUserWasFound) {
        // The reported value is the user's ATTR_NAME, falling back to ATTR_NEW_NAME and then to
        // null, which the parent message renders as NULL.
        super(
            atlasUser.getReference(),
            "ATTR_NAME",
            atlasUser.get("ATTR_NAME").orElse(atlasUser.get("ATTR_NEW_NAME").orElse(null)),
            "A user with the same username is present in another directory=(" + directoryId + ":" + directoriesInWhichTheUserWasFound
                + "), further down in the directory search order. " +
                "Due to a limitation in the Atlassian API, we cannot update the user without breaking the user mapping table. " +
                "Please read the following article https://docs.vendor.example/go/usersync/user_rename_problem for more details and how to resolve this.");
    }

}
