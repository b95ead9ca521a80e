/*
 * Holds this node's Jira license-optimizer state and keeps it aligned across the cluster. That
 * state is the per-application configuration map, the application-link re-licensing flag, and
 * cached available-license counts for service desk, Jira Software and Jira Core. Locally applied
 * changes may be broadcast as a short message through the ClusterNotificator; on receiving nodes,
 * receiveClusterNotification reloads the stored configuration or reschedules the auto-deactivation
 * task. getOptimizedUsersGroups unions the groups of the active entries under the three Jira
 * application keys, and the Confluence license methods do nothing here.
 */
package de.priritor.userdeactivator.configuration.cluster.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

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

@JiraComponent
public class JiraLicenseOptimizerConfigurationService implements ClusterNotificationListener, LicenseOptimizerConfigurationService {

    /**
     * Both strings act as the cluster protocol: receiveClusterNotification matches them with
     * equals, so sender and receiver must use identical text.
     */
    private static final String CONFIG_UPDATED_MESSAGE = "configUpdated";
    private static final String AUTO_DEACTIVATION_SCHEDULE_UPDATED_MESSAGE = "autoDeactivationScheduleUpdated";
    private final ClusterNotificator clusterNotificator;


    private final ComponentProvider cp;
    private final CrowdApiAtlasUserAdapter crowdApiAtlasUserAdapter;
    private final static Logger log = LoggerFactory.getLogger(JiraLicenseOptimizerConfigurationService.class);

    /**
     * Null until applyConfiguration runs or a configUpdated message arrives;
     * getOptimizedUsersGroups checks for that before reading it.
     */
    private Map<String, ApplicationConfiguration> licenseOptimizerConfigurations;
    /**
     * Volatile so that a flag written while handling a cluster message is seen by other threads
     * reading it.
     */
    private volatile boolean relicenseOnApplicationLinkRequestsEnabled;

    private int remainingLicensesJiraServiceDesk;
    private int remainingLicensesJiraSoftware;
    private int remainingLicensesJiraCore;

    private final AutoDeactivateTask autoDeactivateTask;

    @Autowired
    public JiraLicenseOptimizerConfigurationService(ClusterNotificator clusterNotificator, CrowdApiAtlasUserAdapter crowdApiAtlasUserAdapter, ComponentProvider cp, AutoDeactivateTask autoDeactivateTask) {
        this.cp = cp;
        this.clusterNotificator = clusterNotificator;
        // With a null notificator the service still works but stays node-local:
        // configurationUpdated and autoDeactivationScheduleUpdated then send nothing.
        if (this.clusterNotificator != null) {
            this.clusterNotificator.register(this);
        }
        this.crowdApiAtlasUserAdapter = crowdApiAtlasUserAdapter;
        this.autoDeactivateTask = autoDeactivateTask;
        // Fills all three counts at construction so the getters return real values before any
        // configuration is applied.
        initialiseRemainingLicensesFields();
    }

    /**
     * Reads all three Jira counts in one pass; applyConfiguration calls this so the counts follow
     * each locally applied configuration, while each per-application setter refreshes only its own
     * count.
     */
    private void initialiseRemainingLicensesFields() {
        remainingLicensesJiraServiceDesk = crowdApiAtlasUserAdapter.getAvailableJSMUserLicenses();
        remainingLicensesJiraSoftware = crowdApiAtlasUserAdapter.getAvailableJiraSoftwareUserLicenses();
        remainingLicensesJiraCore = crowdApiAtlasUserAdapter.getAvailableJiraCoreUserLicenses();
        log.debug("Remaining JSM licenses: {}", getRemainingLicensesJiraServiceDesk());
        log.debug("Remaining JS licenses: {}", getRemainingLicensesJiraSoftware());
        log.debug("Remaining JC licenses: {}", getRemainingLicensesJiraCore());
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
        log.debug("Received cluster notification {}, {}", message, this);
        // The checks are independent, so an unknown message only produces the debug log line.
        if (message.equals(AUTO_DEACTIVATION_SCHEDULE_UPDATED_MESSAGE)) {
            autoDeactivateTask.addCronExpressionFieldToConfigIfRequired();
            autoDeactivateTask.upsertAutoDeactivationTask();
        }
        if (message.equals(CONFIG_UPDATED_MESSAGE)) {
            // Reloads from persisted configuration because the message carries only its name; the
            // three license counts are not re-read here, unlike in applyConfiguration.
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
            log.error("Could not refresh application link re-licensing flag", e);
        }
    }

    @Override
    public void applyConfiguration(Map<String, ApplicationConfiguration> currentLicenseOptimizerConfigurations, boolean sendClusterNotification) {
        // Keeps the caller's map as the running configuration, then refreshes the flag and counts;
        // the broadcast happens only when sendClusterNotification is true, so false leaves other
        // nodes untouched.
        licenseOptimizerConfigurations = currentLicenseOptimizerConfigurations;
        refreshRelicenseOnApplicationLinkRequestsFlag();
        initialiseRemainingLicensesFields();
        if (sendClusterNotification) this.configurationUpdated();
    }

    @Override
    public void scheduleAutoDeactivationTask(boolean sendClusterNotification) {
        // Only broadcasts the change; nothing is rescheduled locally by this method.
        if (sendClusterNotification) this.autoDeactivationScheduleUpdated();
    }

    @Override
    public int getRemainingLicensesConfluence() {
        // Confluence counts are not tracked in Jira: the getter returns 0 and the setter does
        // nothing.
        return 0;
    }

    @Override
    public void setRemainingLicensesConfluence() {
        // Not used in Jira
    }

    @Override
    public int getRemainingLicensesJiraServiceDesk() {
        return remainingLicensesJiraServiceDesk;
    }

    @Override
    public void setRemainingLicensesJiraServiceDesk() {
        remainingLicensesJiraServiceDesk = crowdApiAtlasUserAdapter.getAvailableJSMUserLicenses();
    }

    @Override
    public int getRemainingLicensesJiraCore() {
        return remainingLicensesJiraCore;
    }

    @Override
    public void setRemainingLicensesJiraCore() {
        remainingLicensesJiraCore = crowdApiAtlasUserAdapter.getAvailableJiraCoreUserLicenses();
    }

    @Override
    public int getRemainingLicensesJiraSoftware() {
        return remainingLicensesJiraSoftware;
    }

    @Override
    public void setRemainingLicensesJiraSoftware() {
        remainingLicensesJiraSoftware = crowdApiAtlasUserAdapter.getAvailableJiraSoftwareUserLicenses();
    }


    @Override
    @Nonnull
    public Set<String> getOptimizedUsersGroups(@Nonnull final HostProduct hostProduct) {
        // Any product other than JIRA yields an empty, immutable set.
        if (hostProduct != HostProduct.JIRA) {
            return Collections.emptySet();
        }

        final Map<String, ApplicationConfiguration> runningConfig = getRunningConfiguration();
        if (runningConfig == null || runningConfig.isEmpty()) {
            return Collections.emptySet();
        }

        final Set<String> groups = new HashSet<>();

        // Merges the active entries of three keys into one set, so a group listed under two
        // applications appears once. For example, jira-software active with ["dev"] and jira-core
        // active with ["dev", "ops"] gives {"dev", "ops"}.
        collectAllowedUsersGroupsFromConfig(runningConfig, "jira-software", groups);
        collectAllowedUsersGroupsFromConfig(runningConfig, "jira-servicedesk", groups);
        collectAllowedUsersGroupsFromConfig(runningConfig, "jira-core", groups);

        return groups;
    }

    private void collectAllowedUsersGroupsFromConfig(@Nonnull final Map<String, ApplicationConfiguration> runningConfig,
                                                     @Nonnull final String appKey,
                                                     @Nonnull final Set<String> targetGroups) {
        // Missing or inactive entries add nothing, and within an active entry null and empty names
        // are dropped, so ["a", "", null] adds only "a".
        ApplicationConfiguration config = runningConfig.get(appKey);
        if (config == null || !config.isActive()) {
            return;
        }

        List<String> multipleGroups = config.getOptimizedUsersGroups();
        if (multipleGroups != null) {
            targetGroups.addAll(
                    multipleGroups.stream()
                            .filter(g -> g != null && !g.isEmpty())
                            .collect(Collectors.toSet())
            );
        }
    }
}
