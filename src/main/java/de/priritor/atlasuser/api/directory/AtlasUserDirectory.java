/*
 * Holds one user directory as an immutable value, built only through AtlasUserDirectoryBuilder
 * because the constructor is package-private. The attribute map is copied on the way in and on the
 * way out, so callers never share it with the instance. Equality and hashing use only id, name and
 * description: two instances that differ only in flags or attributes compare equal and hash alike.
 * asJson hands the whole object to JSONUtil.
 */
package de.priritor.atlasuser.api.directory;

import de.priritor.commons.util.JSONUtil;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AtlasUserDirectory {

    private final long id;
    private final String name;
    private final String description;
    private final boolean writable;
    private final boolean atlasUser;
    private final boolean internal;
    private final Map<String, String> attributes;

    /** The directory is active */
    private final boolean active;

    /** Nested groups are gonna be used or emulated. */
    private final boolean useNestedGroups;

    public static AtlasUserDirectoryBuilder builder() {
        return new AtlasUserDirectoryBuilder();
    }

    public static AtlasUserDirectoryBuilder builder(AtlasUserDirectory fromDirectory) {
        return new AtlasUserDirectoryBuilder(fromDirectory);
    }

    /**
     * The writeable parameter fills the writable field; the copy of attributes keeps later changes
     * to the caller's map from affecting this object.
     */
    AtlasUserDirectory(long id, @Nonnull String name, @Nonnull String description, boolean writeable, boolean atlasUser, boolean internal, boolean active, boolean useNestedGroups, Map<String, String> attributes) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.writable = writeable;
        this.atlasUser = atlasUser;
        this.internal = internal;
        this.active = active;
        this.useNestedGroups = useNestedGroups;
        this.attributes = new HashMap<>(attributes);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isWritable() {
        return writable;
    }

    public boolean isAtlasUser() {
        return this.atlasUser;
    }

    public boolean isInternal() {
        return internal;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isUseNestedGroups() {
        return this.useNestedGroups;
    }

    public Map<String, String> getAttributes() {
        // A fresh copy is returned, so changes made by the caller do not touch this directory.
        return new HashMap<>(this.attributes);
    }

    public String getAttribute(@Nonnull String key) {
        // Reads the internal map directly and returns null for an absent key.
        return this.attributes.get(key);
    }

    @Override
    public boolean equals(Object otherObj) {
        if (otherObj instanceof AtlasUserDirectory) {
            AtlasUserDirectory other = (AtlasUserDirectory) otherObj;
            // Must stay consistent with hashCode, which hashes the same three fields.
            return other.id == this.id && Objects.equals(this.description, other.description) && Objects.equals(this.name, other.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.name, this.description);
    }

    public String asJson() {
        return JSONUtil.asJson(this);
    }
}
