package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserValidator;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.regex.Pattern;

public abstract class DefaultAtlasUserValidator implements AtlasUserValidator
{
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@]+@[^@]+\\.[^@]{2,}$");

	/**
	 * Validate a user for creation. The following restrictions apply
	 *  - username must not be null or empty
	 *  - A valid email address is required
	 *  - A full name is required (full, first or last)
	 *
	 * @param atlasUser user object to validate
	 * @throws AtlasUserValidationFailedException  if the user is invald
	 */
	public void validateForCreate(@Nonnull  AtlasUser atlasUser) throws AtlasUserValidationFailedException
	{
		requireNotEmpty(atlasUser, "ATTR_NAME");
		requireValidEmail(atlasUser, "ATTR_EMAIL");
		// Passes as soon as one of the three names has a non-empty value; unlike requireNotEmpty,
		// whitespace-only values count here.
		requireAnyNotEmpty(atlasUser, "ATTR_FULLNAME", "ATTR_FIRSTNAME", "ATTR_LASTNAME");
	}


	/**
	 * Validate a user for update. The following restrictions apply:
	 *
	 * 	- The findBy attribute must not be modified
	 * 	- If an email address is present, it must be a valid email address
	 * 	- If a username is present, it must not be null or empty
	 *
	 * @param atlasUser user object to validate
	 * @throws AtlasUserValidationFailedException if the user is invalid
	 */
	public void validateForUpdate(@Nonnull  AtlasUser atlasUser) throws AtlasUserValidationFailedException
	{
		String findByAttributeName = atlasUser.getReference().getFindByAttributeName();
		String findByAttributeValue = atlasUser.getReference().getFindByAttributeValue();

		// A user that omits the find-by attribute passes; only a differing value is rejected.
		Optional<String> optionalAttributeValue = atlasUser.get(findByAttributeName);
		if (optionalAttributeValue.isPresent() && !optionalAttributeValue.get().equals(findByAttributeValue))
		{
			throw new AtlasUserValidationFailedException(atlasUser.getReference(), findByAttributeName, findByAttributeValue,
					"findByAttribute must not be updated");
		}

		requireValidEmailIfPresent(atlasUser, "ATTR_EMAIL");
		requireNotEmptyIfPresent(atlasUser, "ATTR_NAME");
	}

	/**
	 * Requires that an attribute is not empty (if it is present)
	 */
	public static void requireNotEmptyIfPresent(@Nonnull AtlasUser atlasUser, @Nonnull String attributeName) throws AtlasUserValidationFailedException
	{
		Optional<String> opt = atlasUser.get(attributeName);
		if (opt.isPresent() && opt.get().trim().isEmpty())
		{
			throw new AtlasUserValidationFailedException(atlasUser.getReference(), attributeName, opt.get(),
					"Must not be empty if present");
		}
	}

	public static void requireNotEmpty(@Nonnull AtlasUser atlasUser, @Nonnull String attributeName) throws AtlasUserValidationFailedException
	{
		String value = atlasUser.get(attributeName).orElse(null);
		if (value == null)
		{
			throw new AtlasUserValidationFailedException(atlasUser.getReference(), attributeName, null, "must not be null");
		}
		if (value.trim().isEmpty())
		{
			throw new AtlasUserValidationFailedException(atlasUser.getReference(), attributeName, value, "must not be empty");
		}
	}

	public static void requireValidEmailIfPresent(@Nonnull AtlasUser atlasUser, @Nonnull String attributeName) throws AtlasUserValidationFailedException
	{
		Optional<String> opt = atlasUser.get(attributeName);
		if (opt.isPresent())
		{
			requireValidEmail(atlasUser, attributeName);
		}
	}

	public static void requireValidEmail(@Nonnull AtlasUser atlasUser, @Nonnull String attributeName) throws AtlasUserValidationFailedException
	{
		// Null or blank values fail here with their own message before the pattern is tried.
		requireNotEmpty(atlasUser, attributeName);
		String value = atlasUser.get(attributeName).orElse("");
		if (!EMAIL_PATTERN.matcher(value).matches())
		{
			throw new AtlasUserValidationFailedException(atlasUser.getReference(), attributeName, value, "must be a valid email address");
		}
	}

	protected static void requireAnyNotEmpty(@Nonnull AtlasUser atlasUser, @Nonnull String... attributeNames) throws AtlasUserValidationFailedException
	{
		for (String attributeName : attributeNames)
		{
			String value = atlasUser.get(attributeName).orElse(null);
			if (value != null && !value.isEmpty())
			{
				return;
			}
		}
		throw new AtlasUserValidationFailedException(atlasUser.getReference(), String.join(",", attributeNames), null,
				"at least one attribute needs to be set");
	}
}
