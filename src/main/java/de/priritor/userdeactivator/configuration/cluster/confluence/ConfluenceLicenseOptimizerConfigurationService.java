/*
 * Holds this node's Confluence license-optimizer state (the per-application configuration map, the
 * application-link re-licensing flag and the count of available Confluence user licenses) and
 * keeps it in step across cluster nodes. Local changes come in through applyConfiguration or
 * scheduleAutoDeactivationTask, which may send a short string message through the
 * ClusterNotificator. Other nodes get that message in receiveClusterNotification, then reload from
 * the stored configuration or reschedule the auto-deactivation task. getOptimizedUsersGroups reads
 * the running map to list the groups of the active Confluence entry, and the Jira license methods
 * do nothing here.
 */
package de.priritor.userdeactivator.configuration.cluster.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import de.priritor.atlasuser.impl.user.CrowdApiAtlasUserAdapter;
import de.priritor.userdeactivator.autodeactivate.AutoDeactivateTask;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.configuration.cluster.ClusterNotificationListener;
import de.priritor.userdeactivator.configuration.cluster.ClusterNotificator;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration;
import de.priritor.userdeactivator.platform.HostProduct;
import de.priritor.userdeactivator.provider.ComponentProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceLicenseOptimizerConfigurationService implements ClusterNotificationListener, LicenseOptimizerConfigurationService {

    /**
     * These strings are the whole cluster protocol: receiveClusterNotification compares incoming
     * text with equals, so the sent and the expected text must match exactly.
     */
    private static final String CONFIG_UPDATED_MESSAGE = "configUpdated";
    private static final String AUTO_DEACTIVATION_SCHEDULE_UPDATED_MESSAGE = "autoDeactivationScheduleUpdated";
    private final ClusterNotificator clusterNotificator;
    private final ComponentProvider cp;
    private final CrowdApiAtlasUserAdapter crowdApiAtlasUserAdapter;
    private final static Logger log = LoggerFactory.getLogger(ConfluenceLicenseOptimizerConfigurationService.class);

    /**
     * Null until applyConfiguration runs or a configUpdated message arrives, so every reader of
     * getRunningConfiguration must handle null.
     */
    private Map<String, ApplicationConfiguration> licenseOptimizerConfigurations;
    /**
     * Volatile so that a value written while handling a message is seen by other threads calling
     * isRelicenseOnApplicationLinkRequestsEnabled.
     */
    private volatile boolean relicenseOnApplicationLinkRequestsEnabled;

    private int remainingLicensesConfluence;

    private final AutoDeactivateTask autoDeactivateTask;

    @Autowired
    public ConfluenceLicenseOptimizerConfigurationService(ClusterNotificator clusterNotificator, CrowdApiAtlasUserAdapter crowdApiAtlasUserAdapter, ComponentProvider cp, AutoDeactivateTask autoDeactivateTask) {
        this.cp = cp;
        this.autoDeactivateTask = autoDeactivateTask;
        this.crowdApiAtlasUserAdapter = crowdApiAtlasUserAdapter;
        this.clusterNotificator = clusterNotificator;
        // A null notificator is tolerated: the service then works on this node only, and
        // configurationUpdated and autoDeactivationScheduleUpdated send nothing.
        if (this.clusterNotificator != null) {
            this.clusterNotificator.register(this);
        }
        // Reads the license count once at construction so getRemainingLicensesConfluence has a
        // value before any configuration is applied.
        initialiseRemainingLicensesFields();
    }

    private void initialiseRemainingLicensesFields() {
        remainingLicensesConfluence = crowdApiAtlasUserAdapter.getAvailableConfluenceUserLicenses();
        log.debug("Remaining Confluence licenses: {}", getRemainingLicensesConfluence());
    }

    @Override
    public Map<String, ApplicationConfiguration> getRunningConfiguration() {
        return licenseOptimizerConfigurations;
    }

    @Override
    public void configurationUpdated() {
        if (clusterNotificator != null) {
            log.debug("Sending configuration updated message to the cluster");
            clusterNotificator.send(CONFIG_UPDATED_MESSAGE);
        }
    }

    @Override
    public void autoDeactivationScheduleUpdated() {
        if (clusterNotificator != null) {
            log.debug("Sending auto deactivation schedule updated message to the cluster");
            clusterNotificator.send(AUTO_DEACTIVATION_SCHEDULE_UPDATED_MESSAGE);
        }
    }

    @Override
    public void receiveClusterNotification(String message) {
        log.debug("Received cluster notification {}", message);
        // The two checks are independent, so a message matching neither string is only logged.
        if (message.equals(AUTO_DEACTIVATION_SCHEDULE_UPDATED_MESSAGE)) {
            autoDeactivateTask.addCronExpressionFieldToConfigIfRequired();
            autoDeactivateTask.upsertAutoDeactivationTask();
        }
        if (message.equals(CONFIG_UPDATED_MESSAGE)) {
            // Rebuilds the map from the persisted configuration, since the message carries nothing
            // but its name; the license count is not re-read on this path, unlike in
            // applyConfiguration.
            this.licenseOptimizerConfigurations = cp.ip.licenseOptimizerConfigurationEnhancer
                    .toApplicationConfigurations(cp.ip.configurationService.load().getLicenseOptimizerConfiguration());
            refreshRelicenseOnApplicationLinkRequestsFlag();
        }
    }

    @Override
    public boolean isRelicenseOnApplicationLinkRequestsEnabled() {
        return relicenseOnApplicationLinkRequestsEnabled;
    }

    private void refreshRelicenseOnApplicationLinkRequestsFlag() {
        try {
            relicenseOnApplicationLinkRequestsEnabled = cp.ip.configurationService.load()
                    .getIsRelicenseOnApplicationLinkRequestsEnabled();
        } catch (RuntimeException e) {
            // On failure the previous flag value stays (false if it was never loaded) and the
            // error is only logged, so a storage problem does not abort applyConfiguration or
            // message handling.
            log.error("Could not refresh application link re-licensing flag", e);
        }
    }

    @Override
    public void applyConfiguration(Map<String, ApplicationConfiguration> currentLicenseOptimizerConfigurations, boolean sendClusterNotification) {
        // Stores the caller's map as the running configuration, then refreshes the flag and the
        // license count before optionally telling other nodes; passing false keeps the change on
        // this node.
        licenseOptimizerConfigurations = currentLicenseOptimizerConfigurations;
        refreshRelicenseOnApplicationLinkRequestsFlag();
        initialiseRemainingLicensesFields();
        if (sendClusterNotification) this.configurationUpdated();
    }

    @Override
    public void scheduleAutoDeactivationTask(boolean sendClusterNotification) {
        // Only broadcasts; this method does not reschedule the local auto-deactivation task.
        if (sendClusterNotification) this.autoDeactivationScheduleUpdated();
    }

    @Override
    public int getRemainingLicensesConfluence() {
        return remainingLicensesConfluence;
    }

    @Override
    public void setRemainingLicensesConfluence() {
        remainingLicensesConfluence = crowdApiAtlasUserAdapter.getAvailableConfluenceUserLicenses();
    }

    @Override
    public int getRemainingLicensesJiraServiceDesk() {
        // Jira counts do not apply to Confluence, so these getters return 0 and the matching
        // setters do nothing.
        return 0;
    }

    @Override
    public void setRemainingLicensesJiraServiceDesk() {
        // Not used in Confluence
    }

    @Override
    public int getRemainingLicensesJiraCore() {
        return 0;
    }

    @Override
    public void setRemainingLicensesJiraCore() {
        // Not used in Confluence
    }

    @Override
    public int getRemainingLicensesJiraSoftware() {
        return 0;
    }

    @Override
    public void setRemainingLicensesJiraSoftware() {
        // Not used in Confluence
    }

    @Override
    @Nonnull
    public Set<String> getOptimizedUsersGroups(@Nonnull final HostProduct hostProduct) {
        // Any product other than CONFLUENCE yields an empty, immutable set.
        if (hostProduct != HostProduct.CONFLUENCE) {
            return Collections.emptySet();
        }

        final Map<String, ApplicationConfiguration> runningConfig = getRunningConfiguration();
        if (runningConfig == null || runningConfig.isEmpty()) {
            return Collections.emptySet();
        }

        final Set<String> groups = new HashSet<>();

        // Only the entry under key conf counts. For example, an active entry with groups ["a", "",
        // null, "a"] gives {"a"}, while a missing or inactive entry gives an empty set.
        ApplicationConfiguration config = runningConfig.get("conf");
        if (config == null || !config.isActive()) {
            return groups;
        }

        List<String> multipleGroups = config.getOptimizedUsersGroups();
        if (multipleGroups != null) {
            groups.addAll(multipleGroups.stream()
                    .filter(g -> g != null && !g.isEmpty())
                    .collect(Collectors.toSet()));
        }

        return groups;
    }
}
