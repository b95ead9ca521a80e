package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.model.user.User;

import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;

/**
 * Interface to read and update atlassian-user-attributes other than follow 'ATTR_'
 */
public interface ApplicationAttributeAdapter extends UserKeyProvider
{

	/**
	 * Get a collection of attributes which this adapter supports
	 */
	Collection<String> getKeys();

	/**
	 * Update atlassian-user-attributes for this application
	 *
	 * @param crowdUser         Crowd User
	 * @param atlasUser         The user to be updated
	 * @param atlasUserResult   the result of the update
	 * @param existingAtlasUser the existing User if available
	 * @return the result object
	 */
	AtlasUserResultBuilder updateApplicationAttributes(User crowdUser, AtlasUser atlasUser,
	                                                   AtlasUserResultBuilder atlasUserResult,
	                                                   @Nullable AtlasUserBuilder existingAtlasUser);

	/**
	 * Read user data from all applications and include them in atlasUserBuilder
	 *
	 * @param atlasUserBuilder        the result object
	 * @param requestedAttributesOnly only these attributes will be read. If null, all will be read.
	 * @return the result
	 */
	AtlasUserBuilder readApplicationAttributes(User crowdUser, AtlasUserBuilder atlasUserBuilder,
	                                           @Nullable Collection<String> requestedAttributesOnly);

	/**
	 * Return the user name for the given atlassian user key
	 *
	 * @param key the atlassian user key
	 * @return the user name
	 */
	@Nullable
	String getUsernameForKey(@Nonnull String key);


	/**
	 * Callback with which implementing applications can prepare the data for create
	 *
	 * @param input       The input user
	 * @param resultToUpd the result to be updated
	 * @param simulate    if set to true, shall indicate success regardless of the existence of an initial user.
	 * @return resultToUpd, updated if neccessary
	 */
	default AtlasUserResultBuilder prepareForCreate(AtlasUser input, AtlasUserResultBuilder resultToUpd, boolean simulate)
	{
		// By default nothing is prepared; the result passes through unchanged, whatever simulate
		// says.
		return resultToUpd;
	}

	/**
	 * Return true if this service supports searching for user memberships for multiple groups.
	 * Optional. Defaults to true.
	 */
	default boolean canSearchMembershipsForMultipleGroups()
	{
		// Adapters that can only search one group at a time must override this to return false.
		return true;
	}

	/**
	 * By default no application-level timestamp is known, and callers get the
	 * NO_TIMESTAMP_AVAILABLE marker.
	 */
	default long getLastAuthenticatedFromApplicationLevel(User user)
	{
		return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
	}
}
