/*
 * Maps usernames to user keys and back. The reverse lookup also returns the numeric id of the
 * directory holding the user. Both lookups may return null when nothing matches.
 */
package de.priritor.atlasuser.api;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public interface UserKeyProvider {

    @Nullable
    String getUserKeyForUsername(@Nonnull String username);

    @Nullable
    UsernameAndDirectory getUsernameAndDirectoryForUserKey(@Nonnull String userKey);

    /**
     * Immutable pair of a username and its directory id, returned by the reverse lookup.
     */
    public class UsernameAndDirectory {

        private final String username;
        private final long directory;

        public UsernameAndDirectory(@Nonnull String username, long directory) {
            this.username = username;
            this.directory = directory;
        }

        @Nonnull
        public String getUsername() {
            return this.username;
        }

        public long getDirectory() {
            return this.directory;
        }

    }

}
