/*
 * Collects a user's find-by reference, directory id and multi-valued string attributes through
 * chained calls and turns them into an ImmutableAtlasUser. Values are stored as sets of strings,
 * so duplicates collapse and order is lost, and each with variant replaces the whole set for its
 * key. build checks that a find-by name, value and directory were set. The user it returns copies
 * the attribute sets, so the builder can keep changing afterwards.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;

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

public class AtlasUserBuilder
{

	private final Map<String, Set<String>> attributes = new HashMap<>();
	private String findByAttributeName;
	private String findByAttributeValue;
	/**
	 * -2 means no directory has been set yet, and build rejects it, so from,
	 * findBy(AtlasUserReference) or in must run first.
	 */
	private long directoryId = -2L;

	public AtlasUserBuilder()
	{
		// Every new builder starts with ATTR_ACTIVE set to "true"; use active(false) or without to
		// change that.
		active(true);
	}

	@Nonnull
	public Optional<Set<String>> get(@Nonnull String key)
	{
		Set<String> values = this.attributes.get(key);
		if (values == null)
			return Optional.empty();

		// Returns a copy, so changing the returned set does not touch the builder.
		return Optional.of(new HashSet<>(values));
	}

	@Nullable
	public String getFirstIfPresent(@Nonnull String key)
	{
		Set<String> values = this.attributes.get(key);
		if (values != null)
		{
			if (values.isEmpty())
			{
				return null;
			}
			// With several values, the HashSet iteration order decides which one is returned.
			return values.iterator().next();
		}
		return null;
	}

	public AtlasUserBuilder from(AtlasUser atlasUser)
	{
		this.findByAttributeName = atlasUser.getReference().getFindByAttributeName();
		this.findByAttributeValue = atlasUser.getReference().getFindByAttributeValue();
		this.directoryId = atlasUser.getReference().getDirectoryId();

		Map<String, Set<String>> otherAttributes = atlasUser.getAttributes();
		// Merges into what is already here: keys from atlasUser replace keys of the same name, and
		// other keys, such as the default ATTR_ACTIVE, stay.
		otherAttributes.keySet()
				.forEach(key -> attributes.put(key, new HashSet<>(otherAttributes.get(key))));

		return this;
	}

	public AtlasUserBuilder findBy(String findByAttributeName, Object findByAttributeValue)
	{
		this.findByAttributeName = findByAttributeName;
		this.findByAttributeValue = String.valueOf(findByAttributeValue);
		return this;
	}

	public AtlasUserBuilder findBy(@Nonnull AtlasUserReference atlasUserId)
	{
		this.directoryId = atlasUserId.getDirectoryId();
		this.findByAttributeName = atlasUserId.getFindByAttributeName();
		this.findByAttributeValue = atlasUserId.getFindByAttributeValue();
		return this;
	}

	public AtlasUserBuilder in(long directoryId)
	{
		this.directoryId = directoryId;
		return this;
	}

	/**
	 * Add key-value pair(s) to this builder. Replaces existing values.
	 */
	public AtlasUserBuilder with(@Nonnull String key, @Nonnull Object... values)
	{
		if (values.length == 0)
		{
			// Passing no values stores an empty set, so the key stays present (containsKey is
			// true), unlike after without.
			this.attributes.put(key, Collections.emptySet());
		}
		else
		{
			// Nulls are dropped and the rest are turned into strings, e.g. with("x", 1, null, "1")
			// stores {"1"}.
			this.attributes.put(key,
					new HashSet<>(Arrays.stream(values)
							.filter(Objects::nonNull)
							.map(String::valueOf)
							.collect(Collectors.toSet())));
		}

		return this;
	}

	public AtlasUserBuilder with(@Nonnull String key, @Nonnull Collection<?> values)
	{
		this.attributes.put(key,
				new HashSet<>(values.stream()
						.filter(Objects::nonNull)
						.map(String::valueOf)
						.collect(Collectors.toSet())));
		return this;
	}

	public AtlasUserBuilder with(@Nonnull String key, boolean value)
	{
		this.attributes.put(key, Collections.singleton(String.valueOf(value)));
		return this;
	}

	public AtlasUserBuilder active(boolean active)
	{
		// The Object[] routes this call to the varargs overload; the stored value is the single
		// string "true" or "false", the same as the boolean overload would give.
		return with("ATTR_ACTIVE", new Object[]{String.valueOf(active)});
	}



	/**
	 * Remove all values of a specific key
	 */
	public AtlasUserBuilder without(@Nonnull String key)
	{
		this.attributes.remove(key);
		return this;
	}

	public boolean containsKey(@Nullable String key)
	{
		if (key == null)
			return false;
		return this.attributes.containsKey(key);
	}

	public AtlasUser build()
	{
		if (this.findByAttributeName == null || this.findByAttributeName.isEmpty())
		{
			throw new InvalidAtlasUserStateException("findByAttributeName must not be null or empty");
		}

		if (this.findByAttributeValue == null || this.findByAttributeValue.isEmpty())
		{
			throw new InvalidAtlasUserStateException("findByAttributeValue for " +
					findByAttributeName + " must not be null or empty");
		}

		// The checks run in the order name, value, directory, so only the first missing part is
		// reported.
		if (this.directoryId == -2L)
		{
			throw new InvalidAtlasUserStateException("Directory reference must not be -2");
		}

		return new ImmutableAtlasUser(AtlasUserReference.create(findByAttributeName, findByAttributeValue,
				directoryId), attributes);
	}


}
