/*
 * Contract for moving Communardo profile attributes between an AtlasUser and the profile store:
 * read them into a user builder, write them from a user into a result builder, or list every
 * attribute id with its name.
 */
package de.priritor.atlasuser.impl.user.communardo;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Map;

public interface CommunardoUserProfileAdapter {

	AtlasUserBuilder readProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder);

	/**
	 * When simulatedResultingUserBuilder is non-null, the shown implementation stores nothing and
	 * only adds a message per attribute.
	 */
	AtlasUserResultBuilder updateProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUser atlasUser, @Nonnull AtlasUserResultBuilder atlasUserResultBuilder, @Nullable AtlasUserBuilder simulatedResultingUserBuilder);

	Map<Integer,String> getAvailableAttributes();
}
