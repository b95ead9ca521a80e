/*
 * Adapter that touches no profile store: reading and updating return the given builder unchanged,
 * and no attributes are listed. DelegatingCommunardoProfileAdapter forwards to it while the
 * Communardo services are missing or fail to load, and the two scanner annotations register it as
 * a component.
 */
package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
@BambooComponent
public class NoOpCommunardoUserProfileAdapter implements CommunardoUserProfileAdapter {

	private static final Logger logger = LoggerFactory.getLogger(NoOpCommunardoUserProfileAdapter.class);

	@Override
	public AtlasUserBuilder readProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder) {
		logger.debug("I don't do nothing here to read attributes");
		return atlasUserBuilder;
	}

	@Override
	public AtlasUserResultBuilder updateProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUser atlasUser, @Nonnull AtlasUserResultBuilder atlasUserResultBuilder, @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
		logger.debug("I don't do nothing here to update attributes");
		return atlasUserResultBuilder;
	}

	@Override
	public Map<Integer, String> getAvailableAttributes() {
		// An empty map is returned instead of null, so callers can iterate over the result without
		// a null check.
		return Collections.emptyMap();
	}
}
