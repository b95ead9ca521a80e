/*
 * Holds the group name and directory id that identify a group, and gives that pair value semantics
 * so references can be compared, hashed and used as map or set keys. Jackson builds it from the
 * groupName and directoryId properties.
 */
package de.priritor.atlasuser.impl.group;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.group.AtlasGroupReference;

import jakarta.annotation.Nonnull;

import java.util.Objects;

/**
 * Implementation for an unmodifiable {@link AtlasGroupReference}
 *
 */
public class ImmutableAtlasGroupReference implements AtlasGroupReference {
    private final String groupName;
    private final long directoryId;

    /**
     * Constructor
     *
     * @param groupName name of the group
     * @param directoryId id of the directory that the group belongs to
     */
    @JsonCreator
    public ImmutableAtlasGroupReference(@Nonnull @JsonProperty("groupName") String groupName, @JsonProperty("directoryId") long directoryId) {
        this.groupName = groupName;
        this.directoryId = directoryId;
    }

    @Nonnull
    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupName, directoryId);
    }

    @Override
    public boolean equals(Object other) {
        // Checks the directory id first, then the name; the other side may be any
        // AtlasGroupReference implementation, not only this class.
        return other instanceof AtlasGroupReference && directoryId == ((AtlasGroupReference) other).getDirectoryId() && groupName.equals(((AtlasGroupReference) other).getGroupName());
    }

    @Override
    public String toString() {
        // Gives for example "staff : 1", which create uses in its "already exists" error text.
        return groupName + " : " + directoryId;
    }
}
