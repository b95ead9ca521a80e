package de.priritor.atlasuser.impl.group;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Immutable implementation of {@link AtlasGroup}
 *
 */
public class ImmutableAtlasGroup implements AtlasGroup {
    private final Map<String, Set<String>> attributes;
    private final AtlasGroupReference atlasGroupReference;

    /**
     * Constructor
     *
     * @param atlasGroupReference the {@link AtlasGroupReference} of the group
     * @param attributes a {@link Map} with values
     */
    ImmutableAtlasGroup(@Nonnull AtlasGroupReference atlasGroupReference, @Nonnull Map<String, Set<String>> attributes) {
        this.atlasGroupReference = atlasGroupReference;
        // Each value set is copied, so later changes to the caller's map or sets do not reach this
        // instance.
        this.attributes = new HashMap<>();
        attributes.forEach((key, val) -> this.attributes.put(key, new HashSet<>(val)));
    }

    /**
     * Jackson constructor
     *
     * @param atlasGroupReference the {@link ImmutableAtlasGroupReference} of the group
     * @param attributes a {@link Map} with values
     */
    @JsonCreator
    ImmutableAtlasGroup(@JsonProperty("reference") ImmutableAtlasGroupReference atlasGroupReference, @JsonProperty("attributes") Map<String, Set<String>> attributes) {
        // The cast only selects the other constructor; the reference is stored as given.
        this((AtlasGroupReference) atlasGroupReference, attributes);

    }

    @Nonnull
    @Override
    public AtlasGroupReference getReference() {
        return atlasGroupReference;
    }

    /**
     * Get a copy of the attributes
     *
     * @return {@link Map} with values
     */
    @Nonnull
    @Override
    public Map<String, Set<String>> getAttributes() {
        Map<String, Set<String>> ret = new HashMap<>();
        // Returns deep copies, so callers cannot change the stored sets through the returned map.
        attributes.forEach((key, value) -> ret.put(key, new HashSet<>(value)));
        return ret;
    }

    @Nonnull
    @Override
    public Set<String> getAttributeValues(@Nonnull String key) {
        Collection<String> value = attributes.get(key);
        // A key that is missing and a key mapped to an empty set both give an empty set, which the
        // creator treats as "remove this attribute".
        if (value == null || value.isEmpty()) {
            return Collections.emptySet();
        }

        return new HashSet<>(value);
    }

    @Override
    public boolean containsKey(@Nonnull String key) {
        // Unlike getAttributeValues, this is true for a key mapped to an empty set.
        return attributes.containsKey(key);
    }

    /**
     * Get all attribute keys
     *
     * @return a {@link Set} containing all keys
     */
    @Nonnull
    @Override
    public Set<String> getAttributeKeys() {
        return new HashSet<>(attributes.keySet());
    }

    @Override
    @JsonIgnore
    public String getGroupName() {
        // The name comes from the attributes, not the reference, and is null when ATTR_GROUPNAME
        // is absent.
        return get("ATTR_GROUPNAME").orElse(null);
    }
}
