/*
 * Ties auto deactivation scheduling to cluster messages. A schedule change on one node is
 * published as a fixed text message, and each node that receives it updates its configuration and
 * reschedules its own auto deactivation task. The same object is both the sender and a registered
 * listener of the notificator, which may be null; without it, sending is skipped and nothing is
 * ever received.
 */
package de.priritor.userdeactivator.configuration.cluster.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.userdeactivator.autodeactivate.AutoDeactivateTask;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.configuration.cluster.ClusterNotificationListener;
import de.priritor.userdeactivator.configuration.cluster.ClusterNotificator;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.platform.HostProduct;
import de.priritor.userdeactivator.provider.ComponentProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * In Bitbucket only auto deactivation is handled. The license optimizer methods are no-ops or
 * return empty or zero values. Bamboo uses it too, without a notificator.
 */
@BitbucketComponent
@BambooComponent
public class BitbucketUserDeactivatorConfigurationService implements ClusterNotificationListener, LicenseOptimizerConfigurationService {
	/**
	 * The only message sent or recognized; receivers compare it with equals, so any other text is
	 * ignored.
	 */
	private static final String AUTO_DEACTIVATION_SCHEDULE_UPDATED_MESSAGE = "autoDeactivationScheduleUpdated";
	private final ClusterNotificator clusterNotificator;
	private static final Logger log = LoggerFactory.getLogger(BitbucketUserDeactivatorConfigurationService.class);
	private final AutoDeactivateTask autoDeactivateTask;

	@Autowired
	public BitbucketUserDeactivatorConfigurationService(@Nullable ClusterNotificator clusterNotificator, ComponentProvider cp, AutoDeactivateTask autoDeactivateTask) {
		// Registration happens in the constructor, so notifications can arrive as soon as the bean
		// exists.
		this.clusterNotificator = clusterNotificator;
		if (this.clusterNotificator != null) {
			this.clusterNotificator.register(this);
		}
		this.autoDeactivateTask = autoDeactivateTask;
	}

	@Override
	public Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> getRunningConfiguration() {
		// An empty, immutable map, so callers iterating the running configurations see none.
		return Collections.emptyMap();
	}

	@Override
	public void configurationUpdated() {
		// we do nothing here in Bitbucket, as we only have auto deactivation
		// and that is configured using autoDeactivationScheduleUpdated() and receiveClusterNotification
	}


	@Override
	public void autoDeactivationScheduleUpdated() {
		// A null notificator makes this a no-op, so other nodes are then never told of the change.
		if (clusterNotificator != null) {
			log.debug("Sending auto deactivation schedule updated message to the cluster");
			clusterNotificator.send(AUTO_DEACTIVATION_SCHEDULE_UPDATED_MESSAGE);
		}
	}

	@Override
	public void receiveClusterNotification(String message) {
		log.debug("Received cluster notification {}, {}", message, this);

		if (message.equals(AUTO_DEACTIVATION_SCHEDULE_UPDATED_MESSAGE)) {
			// The configuration gets its cron expression field first, then the task is created or
			// updated. With the Bitbucket notificator, this runs only on nodes other than the
			// sender.
			autoDeactivateTask.addCronExpressionFieldToConfigIfRequired();
			autoDeactivateTask.upsertAutoDeactivationTask();
		}
	}

	@Override
	public void applyConfiguration(Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> currentLicenseOptimizerConfigurations, boolean sendClusterNotification) {
		// not needed in Bitbucket
	}

	@Override
	public void scheduleAutoDeactivationTask(boolean sendClusterNotification) {
		// Does not touch autoDeactivateTask itself: with true it only broadcasts the update
		// message, and with false it does nothing at all.
		if (sendClusterNotification) {
			autoDeactivationScheduleUpdated();
		}
	}

	@Override
	public int getRemainingLicensesConfluence() {
		return 0; // using default values
	}

	@Override
	public void setRemainingLicensesConfluence() {
		// not needed in Bitbucket
	}

	@Override
	public int getRemainingLicensesJiraServiceDesk() {
		return 0; // using default values
	}

	@Override
	public void setRemainingLicensesJiraServiceDesk() {
		// not needed in Bitbucket
	}

	@Override
	public int getRemainingLicensesJiraCore() {
		return 0; // using default values
	}


	@Override
	public void setRemainingLicensesJiraCore() {
		// not needed in Bitbucket
	}

	@Override
	public int getRemainingLicensesJiraSoftware() {
		return 0; // using default values
	}

	@Override
	public void setRemainingLicensesJiraSoftware() {
		// not needed in Bitbucket
	}

	@Nonnull
	@Override
	public Set<String> getOptimizedUsersGroups(@Nonnull HostProduct hostProduct) {
		// Empty and immutable for every host product.
		return Collections.emptySet();
	}
}
