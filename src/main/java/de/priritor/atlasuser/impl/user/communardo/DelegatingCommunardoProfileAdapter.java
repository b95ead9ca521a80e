/*
 * Keeps CommunardoUserProfileAdapter working whether or not the Communardo profile services are
 * present, by forwarding each call to either the real implementation or the no-op fallback. A
 * subclass must call init, which obtains both service trackers and makes the first choice of
 * delegate. Before every interface call, updateDelegate checks the trackers again and swaps the
 * delegate whenever availability has changed, so the plugin can appear or disappear at runtime.
 * During updates, these swaps are also reported as messages on the caller's result builder.
 */
package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Map;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DelegatingCommunardoProfileAdapter implements CommunardoUserProfileAdapter {


	private static final Logger logger = LoggerFactory.getLogger(DelegatingCommunardoProfileAdapter.class);

	private final NoOpCommunardoUserProfileAdapter noOpCommunardoUserProfileAdapter = new NoOpCommunardoUserProfileAdapter();
	private TransactionTemplate transactionTemplate;
	private ServiceTracker<?,?> dataMgrTracker;
	private ServiceTracker<?,?> mgrTracker;
	/**
	 * Starts as the no-op adapter, so the first check switches to the real implementation only if
	 * both services are tracked.
	 */
	private CommunardoUserProfileAdapter delegate = noOpCommunardoUserProfileAdapter;

	/**
	 * Must run before any interface method, because updateDelegate reads both trackers and would
	 * fail on null fields.
	 */
	protected void init(@Nullable OsgiContainerManager osgiContainerManager, TransactionTemplate transactionTemplate) {

		this.transactionTemplate = transactionTemplate;

		if (osgiContainerManager == null) {
			throw new AtlasUserRuntimeException("Could not load OsgiContainerManager");
		}

		// Trackers are looked up by the fully qualified interface name instead of a class
		// reference.
		this.dataMgrTracker = osgiContainerManager.getServiceTracker("de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementDataManager");
		this.mgrTracker = osgiContainerManager.getServiceTracker("de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementManager");

		if (this.dataMgrTracker == null || this.mgrTracker == null) {
			throw new AtlasUserRuntimeException("Service Tracker for UppProfileElementManager or UppProfileElementDataManager is null");
		}

		updateDelegate(null);
	}

	// switches between the real and the NoOp implementation depending on whether the services are tracked
	private void updateDelegate(@Nullable AtlasUserResultBuilder atlasUserResultBuilder) {

		// ServiceTracker.size counts currently tracked services, so losing either one sends the
		// real adapter back to the no-op one.
		if (delegate instanceof CommunardoUserProfileAdapterImpl && (mgrTracker.size() == 0 || dataMgrTracker.size() == 0)) {
			logger.warn("Communardo User Profile Plugin seems not available, switching to NoOp-implementation.");
			if (atlasUserResultBuilder != null) {
				atlasUserResultBuilder.addMessage("CommunardoUserProfileAdapter is not available, falling back to NoOp-implementation.");
			}
			delegate = noOpCommunardoUserProfileAdapter;
		} else if (delegate instanceof NoOpCommunardoUserProfileAdapter && mgrTracker.size() > 0 && dataMgrTracker.size() > 0) {
			logger.info("Communardo User Profile Plugin seems available, switching to real implementation");
			try {
				// Only NoClassDefFoundError is caught here, which is what happens when the
				// Communardo API classes cannot be loaded.
				delegate = new CommunardoUserProfileAdapterImpl(transactionTemplate, mgrTracker, dataMgrTracker);
			} catch (NoClassDefFoundError e) {
				logger.error("#### Failed to load CommunardoUserProfileAdapter, falling back to NoOp-implementation, see https://docs.vendor.example/go/UppReinstall");
				if(logger.isDebugEnabled()) {
					logger.debug("Failed to load CommunardoUserProfileAdapter", e);
				}
				if (atlasUserResultBuilder != null) {
					atlasUserResultBuilder.addMessage("NoClassDefFoundError loading CommunardoUserProfileAdapter, falling back to NoOp-Implementation");
				}
				delegate = noOpCommunardoUserProfileAdapter;
			}
		} else {
			logger.debug("No need to change the delegate");
		}
	}

	@Override
	public AtlasUserBuilder readProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder) {
		// Reads pass no result builder, so switches during reads are only logged.
		updateDelegate(null);
		return delegate.readProfileAttributes(userKey, atlasUserBuilder);
	}

	@Override
	public AtlasUserResultBuilder updateProfileAttributes(@Nonnull String userKey, @Nonnull AtlasUser atlasUser, @Nonnull AtlasUserResultBuilder atlasUserResultBuilder, @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
		// The builder is passed so that a fallback is recorded in the same result the update
		// returns.
		updateDelegate(atlasUserResultBuilder);
		return delegate.updateProfileAttributes(userKey, atlasUser, atlasUserResultBuilder, simulatedResultingUserBuilder);
	}

	@Override
	public Map<Integer, String> getAvailableAttributes() {
		updateDelegate(null);
		return delegate.getAvailableAttributes();
	}
}
