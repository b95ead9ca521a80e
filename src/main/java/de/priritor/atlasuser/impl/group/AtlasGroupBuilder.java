/*
 * Builds an AtlasGroup from a group name, a directory id and a map of multi-valued string
 * attributes, either from scratch or starting from an existing group through from. Each setter
 * changes the builder's state and returns this for chaining. build checks that a non-empty name is
 * present and that a directory was set, then passes the name, id and attribute map to
 * ImmutableAtlasGroup. Attribute sets are copied when they come in through from or with, and get
 * returns copies.
 */
package de.priritor.atlasuser.impl.group;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class AtlasGroupBuilder {
  /**
   * A key mapped to an empty set differs from an absent key: get returns an Optional of an empty
   * set instead of an empty Optional, while getFirstIfPresent returns null in both cases.
   */
  private final Map<String, Set<String>> attributes = new HashMap<>();
  private String groupName;
  // -2 marks a directory that has not been set yet
  private long directoryId = -2;

  @Nonnull
  public Optional<Set<String>> get(@Nonnull final String key) {
    final var values = attributes.get(key);
    if (values == null) {
      return Optional.empty();
    }

    // Returns a copy, so changes the caller makes do not reach the builder.
    return Optional.of(new HashSet<>(values));
  }


  @Nullable
  public String getFirstIfPresent(@Nonnull final String key) {
    final var values = attributes.get(key);
    if (values != null) {
      if (values.isEmpty()) {
        return null;
      }

      // The stored sets have no order, so when several values exist, which one comes back is not
      // fixed.
      return values.iterator().next();
    }

    return null;
  }

  /**
   * Keys the builder already holds but the source lacks are kept, while shared keys are
   * overwritten with copies of the source's sets.
   */
  public AtlasGroupBuilder from(final AtlasGroup atlasUser) {
    groupName = atlasUser.getReference().getGroupName();
    directoryId = atlasUser.getReference().getDirectoryId();

    final Map<String, Set<String>> otherAttributes = atlasUser.getAttributes();
    otherAttributes
        .keySet()
        .forEach(key -> attributes.put(key, new HashSet<>(otherAttributes.get(key))));

    return this;
  }

  /**
   * Sets only the name and leaves the directory unchanged, so build still fails unless in or
   * another call has set it.
   */
  public AtlasGroupBuilder findBy(final String groupName) {
    this.groupName = groupName;
    return this;
  }

  public AtlasGroupBuilder findBy(@Nonnull final AtlasGroupReference atlasGroupReference) {
    directoryId = atlasGroupReference.getDirectoryId();
    groupName = atlasGroupReference.getGroupName();
    return this;

  }

  public AtlasGroupBuilder in(final long directoryId) {
    this.directoryId = directoryId;
    return this;
  }

  public AtlasGroupBuilder with(@Nonnull final String key, @Nonnull final String... values) {
    if (values.length == 0) {
      // With no values, the key is kept present with an empty, unmodifiable set.
      attributes.put(key, Collections.emptySet());
    } else {
      // Null values are dropped and duplicates merge, e.g. ("a", null, "a") stores {"a"}.
      attributes.put(key,
          new HashSet<>(Arrays.stream(values).filter(Objects::nonNull).collect(Collectors.toSet())));
    }

    return this;
  }

  public AtlasGroupBuilder with(@Nonnull final String key, @Nonnull final Collection<String> values) {
    attributes.put(key,
        new HashSet<>(values.stream().filter(Objects::nonNull).collect(Collectors.toSet())));
    return this;
  }

  public AtlasGroupBuilder with(@Nonnull final String key, final boolean value) {

    // Stored as the text "true" or "false".
    attributes.put(key, Collections.singleton(String.valueOf(value)));
    return this;
  }

  public AtlasGroupBuilder without(@Nonnull final String key) {
    attributes.remove(key);
    return this;
  }

  public AtlasGroup build() {
    if (groupName == null || groupName.isEmpty()) {
      throw new InvalidAtlasUserStateException("groupName must not be null or empty");
    }

    // Only the -2 sentinel is rejected here; any other id, including other negative values,
    // passes.
    if (directoryId == -2) {
      throw new InvalidAtlasUserStateException("Directory reference must not be -2");
    }

    return new ImmutableAtlasGroup(AtlasGroupReference.create(groupName, directoryId), attributes);
  }

  /**
   * Unlike findBy, this also writes the ATTR_GROUPNAME attribute. A null name is stored there as
   * the text "null", yet build still rejects the null groupName.
   */
  public AtlasGroupBuilder groupName(final String groupName) {
    this.groupName = groupName;
    attributes.put("ATTR_GROUPNAME", Collections.singleton(String.valueOf(groupName)));
    return this;
  }
}
