/*
 * Collects directory settings through chained setters, each returning the same builder, and
 * creates an AtlasUserDirectory from the current values in build. Without any setter call the ID
 * is -1, name and description are empty, active is true and the other flags are false. The copying
 * constructor seeds every field from an existing directory, so a caller can change a few values
 * and build an altered copy.
 */
package de.priritor.atlasuser.api.directory;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds {@link AtlasUserDirectory} objects.
 */
public class AtlasUserDirectoryBuilder {

    private long id = -1L;
    private String name = "";
    private String description = "";
    private boolean writable;
    private boolean atlasUser;
    private boolean internal;
    private boolean active = true;
    private boolean useNestedGroups;
    /**
     * The builder owns this map; entries are copied into it, so later changes to a caller's map do
     * not reach the builder.
     */
    private final Map<String, String> attributes = new HashMap<>();

    public AtlasUserDirectoryBuilder() {
    }

    /**
     * Starts with all values of the given directory.
     */
    public AtlasUserDirectoryBuilder(@Nonnull AtlasUserDirectory fromDirectory) {
        this.id = fromDirectory.getId();
        this.name = fromDirectory.getName();
        this.description = fromDirectory.getDescription();
        this.writable = fromDirectory.isWritable();
        this.atlasUser = fromDirectory.isAtlasUser();
        this.internal = fromDirectory.isInternal();
        this.active = fromDirectory.isActive();
        this.useNestedGroups = fromDirectory.isUseNestedGroups();
        // The map is still empty here, so after putAll it holds exactly the source directory's
        // attributes.
        this.attributes.putAll(fromDirectory.getAttributes());
    }

    public AtlasUserDirectoryBuilder id(long id) {
        this.id = id;
        return this;
    }

    public AtlasUserDirectoryBuilder name(@Nonnull String name) {
        this.name = name;
        return this;
    }

    public AtlasUserDirectoryBuilder description(String description) {
        // Null is stored as the empty string; name, by contrast, is stored exactly as given.
        this.description = description == null ? "" : description;
        return this;
    }

    public AtlasUserDirectoryBuilder writable(boolean writable) {
        this.writable = writable;
        return this;
    }

    public AtlasUserDirectoryBuilder atlasUser(boolean atlasUser) {
        this.atlasUser = atlasUser;
        return this;
    }

    public AtlasUserDirectoryBuilder internal(boolean internal) {
        this.internal = internal;
        return this;
    }

    public AtlasUserDirectoryBuilder active(boolean active) {
        this.active = active;
        return this;
    }

    public AtlasUserDirectoryBuilder useNestedGroups(boolean useNestedGroups) {
        this.useNestedGroups = useNestedGroups;
        return this;
    }

    /**
     * Replaces the attributes with a copy of the given ones.
     */
    public AtlasUserDirectoryBuilder attributes(@Nonnull Map<String, String> attributes) {
        // Clearing first makes this a replacement rather than a merge; passing an empty map
        // removes all attributes.
        this.attributes.clear();
        this.attributes.putAll(attributes);
        return this;
    }

    public AtlasUserDirectory build() {
        // build can be called repeatedly, each time with the current values; this map instance
        // itself is passed, not a copy.
        return new AtlasUserDirectory(id, name, description, writable, atlasUser, internal, active, useNestedGroups, attributes);
    }
}
