package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * The users found by a search, in search order. The users are read again when they are iterated or
 * a page is retrieved; a user that no longer exists then shows as an empty Optional.
 */
public interface UserSearchResult extends Iterable<Optional<AtlasUser>> {

    /**
     * @return The number of users found.
     */
    int size();

    /**
     * @param offset The index of the first user of the page.
     * @param limit  The largest number of users on the page.
     * @return The users of the page, read now.
     * @throws AtlasUserOperationFailedException If the users cannot be read.
     */
    @Nonnull
    List<Optional<AtlasUser>> retrievePage(int offset, int limit) throws AtlasUserOperationFailedException;

    /**
     * @return The user keys of the users found, as known when the search ran.
     */
    @Nonnull
    Collection<String> getUserKeys();
}
