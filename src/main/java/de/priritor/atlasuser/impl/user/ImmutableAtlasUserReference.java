/*
 * Identifies a user by the attribute used to look them up, that attribute's value and a directory
 * id, as an immutable value that Jackson can create from JSON.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import jakarta.annotation.Nonnull;

import java.util.Objects;

public class ImmutableAtlasUserReference implements AtlasUserReference
{
	private final String findByAttributeName;
	private final String findByAttributeValue;
	/**
	 * Stored as given; nothing here checks it, so -2 or any other number is accepted.
	 */
	private final long directoryId;

	// TODO: Maybe it is worth to do an AtlasUserReference builder at some point
	@JsonCreator
	public ImmutableAtlasUserReference(@JsonProperty("findByAttributeName") @Nonnull String findByAttributeName,
	                                   @JsonProperty("findByAttributeValue") @Nonnull String findByAttributeValue,
	                                   @JsonProperty("directoryId") long directoryId)
	{
		this.findByAttributeName = findByAttributeName;
		this.findByAttributeValue = findByAttributeValue;
		this.directoryId = directoryId;
	}

	@Nonnull
	public String getFindByAttributeName()
	{
		return findByAttributeName;
	}

	@Nonnull
	public String getFindByAttributeValue()
	{
		return findByAttributeValue;
	}

	public long getDirectoryId()
	{
		return directoryId;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(findByAttributeName,findByAttributeName,directoryId);
	}

	@Override
	public boolean equals(Object other) {

		// Accepts any AtlasUserReference implementation, not just this class, and compares all
		// three parts; String.equals makes the name and value comparisons case-sensitive.
		return other instanceof  AtlasUserReference
				&& directoryId ==  ((AtlasUserReference) other).getDirectoryId()
				&& findByAttributeName.equals(((AtlasUserReference) other).getFindByAttributeName())
				&& findByAttributeValue.equals(((AtlasUserReference) other).getFindByAttributeValue());
	}

	@Override
	public String toString()
	{
		// Yields e.g. "ATTR_NAME : admin : 1" for name ATTR_NAME, value admin and directory 1.
		return findByAttributeName + " : "  + findByAttributeValue + " : "  + directoryId;
	}
}
