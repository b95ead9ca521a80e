package de.priritor.userdeactivator.configuration.cluster.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.userdeactivator.autodeactivate.AutoDeactivateTask;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.platform.HostProduct;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * In Bamboo only auto deactivation is handled, on a single node. The license optimizer methods
 * are no-ops or return empty or zero values, and there is no cluster to notify.
 */
@BambooComponent
public class BambooUserDeactivatorConfigurationService implements LicenseOptimizerConfigurationService {
	private static final String AUTO_DEACTIVATION_SCHEDULE_UPDATED_MESSAGE = "autoDeactivationScheduleUpdated";
	private static final Logger log = LoggerFactory.getLogger(BambooUserDeactivatorConfigurationService.class);
	private final AutoDeactivateTask autoDeactivateTask;

	@Autowired
	public BambooUserDeactivatorConfigurationService(AutoDeactivateTask autoDeactivateTask) {
		this.autoDeactivateTask = autoDeactivateTask;
	}

	@Override
	public Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> getRunningConfiguration() {
		return Collections.emptyMap();
	}

	@Override
	public void configurationUpdated() {
		// we do nothing here in Bamboo, as we only have auto deactivation
	}

	@Override
	public void autoDeactivationScheduleUpdated() {
		// single node: the caller has already rescheduled the task on this node
		log.debug("Auto deactivation schedule updated; no other node to notify in Bamboo");
	}

	@Override
	public void receiveClusterNotification(String message) {
		log.debug("Received notification {}, {}", message, this);
		if (AUTO_DEACTIVATION_SCHEDULE_UPDATED_MESSAGE.equals(message)) {
			autoDeactivateTask.addCronExpressionFieldToConfigIfRequired();
			autoDeactivateTask.upsertAutoDeactivationTask();
		}
	}

	@Override
	public void applyConfiguration(Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> currentLicenseOptimizerConfigurations, boolean triggerImmediateUpdate) {
		// not needed in Bamboo
	}

	@Override
	public void scheduleAutoDeactivationTask(boolean sendClusterNotification) {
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
		// not needed in Bamboo
	}

	@Override
	public int getRemainingLicensesJiraServiceDesk() {
		return 0; // using default values
	}

	@Override
	public void setRemainingLicensesJiraServiceDesk() {
		// not needed in Bamboo
	}

	@Override
	public int getRemainingLicensesJiraCore() {
		return 0; // using default values
	}

	@Override
	public void setRemainingLicensesJiraCore() {
		// not needed in Bamboo
	}

	@Override
	public int getRemainingLicensesJiraSoftware() {
		return 0; // using default values
	}

	@Override
	public void setRemainingLicensesJiraSoftware() {
		// not needed in Bamboo
	}

	@Nonnull
	@Override
	public Set<String> getOptimizedUsersGroups(@Nonnull HostProduct hostProduct) {
		return Collections.emptySet();
	}
}
