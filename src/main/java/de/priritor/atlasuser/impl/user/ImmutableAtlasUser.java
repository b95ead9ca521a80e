/*
 * Holds a user as a reference plus a map from attribute name to a set of string values. The map is
 * copied deeply on construction and on every read, so neither callers nor the builder that created
 * it can change it afterwards. Jackson rebuilds it through the annotated constructor, and
 * isEqualSuperset compares it with another user attribute by attribute.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.commons.util.CollectionUtil;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ImmutableAtlasUser implements AtlasUser
{
	private final Map<String, Set<String>> attributes;
	private final AtlasUserReference atlasUserReference;

	ImmutableAtlasUser(@Nonnull AtlasUserReference atlasUserReference, @Nonnull Map<String, Set<String>> attributes)
	{
		this.atlasUserReference = atlasUserReference;
		this.attributes = new HashMap<>();

		attributes.forEach((key, val) -> this.attributes.put(key, new HashSet<>(val)));
	}

	@JsonCreator
	ImmutableAtlasUser(@JsonProperty("reference") ImmutableAtlasUserReference atlasUserReference,
	                   @JsonProperty("attributes") Map<String, Set<String>> attributes)
	{
		// Jackson needs the concrete reference type to deserialize; the cast selects the main
		// constructor, which copies the map.
		this((AtlasUserReference) atlasUserReference, attributes);
	}

	@Nonnull
	public AtlasUserReference getReference()
	{
		return this.atlasUserReference;
	}

	@Nonnull
	public Map<String, Set<String>> getAttributes()
	{
		Map<String, Set<String>> ret = new HashMap<>();
		this.attributes.forEach((key, value) -> ret.put(key, new HashSet<>(value)));
		return ret;
	}

	@Nonnull
	public Set<String> getAttributeValues(@Nonnull String key)
	{
		Collection<String> value = this.attributes.get(key);
		// A missing key and a key with an empty set both give an empty set.
		return value != null && !value.isEmpty() ? new HashSet<>(value) : Collections.emptySet();
	}

	public boolean containsKey(@Nonnull String key)
	{
		return this.attributes.containsKey(key);
	}

	@Nonnull
	public Set<String> getAttributeKeys()
	{
		return new HashSet<>(this.attributes.keySet());
	}

	public boolean isEqualSuperset(AtlasUser other, Collection<String> ignoreTheseAttributes)
	{

		// Only the keys of other are checked, so extra keys here never cause false, and an ignored
		// key always passes.
		return other.getAttributes().keySet().stream().allMatch((key) -> {
			if (ignoreTheseAttributes.contains(key))
			{
				return true;
			}
			else
			{
				Set<String> mySet = this.attributes.get(key);
				return CollectionUtil.containsSame(mySet, (Collection<String>) other.getAttributes().get(key));
			}
		});
	}

	/**
	 * Kept out of JSON, so a serialized user carries the name only inside its attributes.
	 */
	@JsonIgnore
	public String getName() {
		return get("ATTR_NAME").orElse(null);
	}
}
