package de.priritor.atlasuser.api.group;

import de.priritor.atlasuser.impl.group.ImmutableAtlasGroupReference;

import jakarta.annotation.Nonnull;

/**
 *
 * A entity containing basic information to uniquely identify a Crowd group.
 * */
public interface AtlasGroupReference {

    /**
     * Creates a new AtlasGroupReference from the groupname and the directoryID.
     *
     * @param groupName   The group name. Returned as {@link #getGroupName()}.
     * @param directoryId The directory ID. Returned as {@link #getDirectoryId()}.
     * @return A new AtlasGroupReference object.
     * */
    @Nonnull
    static AtlasGroupReference create(@Nonnull String groupName, long directoryId) {
        // A reference holds just the name and directory ID, so a group of the same name in another
        // directory is a different reference.
        return new ImmutableAtlasGroupReference(groupName, directoryId);
    }

    /**
     * @return The group's group name.
     * */
    @Nonnull
    String getGroupName();

    /**
     * The directoryId indicates in which directory the given group exists.
     *
     * @return The directory where the group is to be searched in.
     * */
    long getDirectoryId();
}
