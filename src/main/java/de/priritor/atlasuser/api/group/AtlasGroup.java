package de.priritor.atlasuser.api.group;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.impl.group.AtlasGroupBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * An entity representing a Crowd group and its attributes.
 * */
public interface AtlasGroup {

  /**
   * @return A new AtlasGroupBuilder object.
   * */
  static AtlasGroupBuilder builder(){
    return new AtlasGroupBuilder();
  }

  /**
   * @return The group name of the group.
   * */
  @Nullable String getGroupName();

  /**
   * @return A reference with the group name and the directory ID of this group.
   * */
  @Nonnull
  AtlasGroupReference getReference();

  /**
   * @param key The attribute key to check for.
   * @return True if this group contains the given attribute, false otherwise.
   * */
  boolean containsKey(@Nonnull String key);

  /**
   * @return This group's attributes as Attribute-name -&gt; attribute-values.
   * */
  Map<String, Set<String>> getAttributes();

  /**
   * @return The attribute keys this group has.
   * */
  @Nonnull
  @JsonIgnore
  Set<String> getAttributeKeys();

  /**
   * @param key The attribute key whose values to return.
   * @return The values of the attribute with the given key.
   * */
  @Nonnull
  @JsonIgnore
  Set<String> getAttributeValues(@Nonnull String key);

  /**
   * @param key The attribute key whose value to return.
   * @return An optional containing the first value for the given attribute.
   * @see #getAttributeValues(String)
   * */
  @Nonnull
  @JsonIgnore
  default  Optional<String> get(@Nonnull String key){
    // Returns the first value in the set's iteration order. Which value that is depends on the Set
    // implementation returned, so with several values the choice is not stable unless that set is
    // ordered.
    Set<String> values = this.getAttributeValues(key);
    for (String s : values) {
      // The loop exits on its first element, so an empty set falls through to Optional.empty()
      // instead of throwing as iterator().next() would.
      return Optional.of(s);
    }
    return Optional.empty();
  }
}
