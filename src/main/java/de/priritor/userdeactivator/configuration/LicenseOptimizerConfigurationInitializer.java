/*
 * When the plugin is enabled on Jira or Confluence, brings the stored License Optimizer settings
 * up to date and applies them. It loads the configuration once as a map keyed by application
 * ("conf", "jira-servicedesk", "jira-software", "jira-core"). It then raises a too-short
 * Confluence inactivity period to 15 minutes and moves a single optimized-users group into the
 * group list for each application present. Each change edits one field in the serialized full
 * configuration, saves it and reloads the map, which is passed on to the next step and finally
 * applied.
 */
package de.priritor.userdeactivator.configuration;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.model.UserDeactivatorConfiguration;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.util.GlobalObjectMapper;
import de.priritor.userdeactivator.util.PluginEnabledEventListener;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@ConfluenceComponent
public class LicenseOptimizerConfigurationInitializer extends PluginEnabledEventListener {

	private static final Logger log = LoggerFactory.getLogger(LicenseOptimizerConfigurationInitializer.class);

	public static final String LO_CONFIG_FIELD = "licenseOptimizerConfiguration";
	
    private final ComponentProvider cp;
	private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

	@Autowired
    public LicenseOptimizerConfigurationInitializer(
    	final EventPublisher eventPublisher,
        final ComponentProvider componentProvider,
        final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {

        super(eventPublisher);

        this.cp = componentProvider;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
		
    }
	
	@Override
	protected void processPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent) {
		// On any other platform, enabling the plugin does nothing here.
		if(cp.mp.atlasCompatApiFactory.isJiraPlatform() || cp.mp.atlasCompatApiFactory.isConfluencePlatform()) {
			// load only once, and pass results to each of the component-specific steps below
			Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> configurations =
				cp.ip.licenseOptimizerConfigurationEnhancer.toApplicationConfigurations(
						cp.ip.configurationService.load().getLicenseOptimizerConfiguration());
			// Any exception from the steps below, including one from applyConfiguration, is logged
			// and swallowed, so enabling the plugin carries on. Changes saved before the failure
			// stay saved.
			try {
				if(cp.mp.atlasCompatApiFactory.isConfluencePlatform() && configurations.containsKey("conf")) {
					// For example, a stored duration of PT14M59S gives toMinutes 14, so it is
					// replaced by the ISO-8601 value PT15M, while PT15M itself is left alone. The
					// updated map is applied straight away.
					if (needsInactivityPeriodConfigUpdate(configurations.get("conf").getOptimizeDuration())) {
						configurations = updateLicenseOptimizerConfiguration(configurations,
								"conf_optimizeDuration",
								"PT15M");

						licenseOptimizerConfigurationService.applyConfiguration(configurations, false);
					}
				}
				// Each migration step receives the map returned by the step before it, so later
				// steps see the earlier saves.
				if(cp.mp.atlasCompatApiFactory.isConfluencePlatform() && configurations.containsKey("conf")) {
					configurations = migrateOptimizedUsersGroupToGroupsIfRequired(configurations, "conf");
				}
				if(cp.mp.atlasCompatApiFactory.isJiraPlatform()) {
					if(configurations.containsKey("jira-servicedesk")) {
						configurations = migrateOptimizedUsersGroupToGroupsIfRequired(configurations, "jira-servicedesk");
					}
					if(configurations.containsKey("jira-software")) {
						configurations = migrateOptimizedUsersGroupToGroupsIfRequired(configurations, "jira-software");
					}
					if(configurations.containsKey("jira-core")) {
						configurations = migrateOptimizedUsersGroupToGroupsIfRequired(configurations, "jira-core");
					}
				}
				// The map is applied once more at the end even if no step changed anything, always
				// with false for triggerImmediateUpdate.
				licenseOptimizerConfigurationService.applyConfiguration(configurations, false);
			}
			catch (Exception e) {
				log.error("Error while initializing License Optimizer from config", e);
			}
		}
	}
	
	/**
	 * Overload for a scalar value; passing null as the list makes the scalar branch apply.
	 */
	private Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> updateLicenseOptimizerConfiguration(
			Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> configurations,
			String fieldName,
			String value) {

		return updateLicenseOptimizerConfiguration(configurations, fieldName, value, null);
	}
	
	/**
	 * Edits one field inside the licenseOptimizerConfiguration object of the full configuration,
	 * saves the result and returns a map rebuilt from a fresh load. If serialization or
	 * deserialization fails, nothing is saved and the given map comes back unchanged.
	 */
	private Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> updateLicenseOptimizerConfiguration(
			Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> configurations,
			String fieldName, 
			String value,
			List<String> values) {
		
		UserDeactivatorConfiguration userDeactivatorConfiguration = cp.ip.configurationService.load();
		
		Optional<String> userDeactivatorConfigOptional = GlobalObjectMapper.serializeToJson(userDeactivatorConfiguration);
		if(userDeactivatorConfigOptional.isPresent()) {
			// change the single field directly in the serialized JSON, then deserialize and save it
			String userDeactivatorConfigAsJson = userDeactivatorConfigOptional.get();
			JSONObject userDeactivatorConfig = new JSONObject(userDeactivatorConfigAsJson);
			JSONObject licenseOptimizerConfig = userDeactivatorConfig.getJSONObject(LO_CONFIG_FIELD);
			// A non-empty list is written as a JSON array and takes precedence over the scalar.
			// Otherwise the scalar string is written, for example "PT15M" for
			// conf_optimizeDuration.
			if(values != null && !values.isEmpty()) {
				licenseOptimizerConfig.put(fieldName, values);
			} else {
				licenseOptimizerConfig.put(fieldName, value);
			}
			userDeactivatorConfig.put(LO_CONFIG_FIELD, licenseOptimizerConfig);
			Optional<UserDeactivatorConfiguration> userDeactivatorConfigurationOptional =
					GlobalObjectMapper.deserializeFromJson(userDeactivatorConfig.toString(), UserDeactivatorConfiguration.class);
			if(userDeactivatorConfigurationOptional.isPresent()) {
				// The map is reloaded after saving, so the returned map reflects what was stored
				// rather than the in-memory edit.
				cp.ip.configurationService.save(userDeactivatorConfigurationOptional.get());
				configurations = cp.ip.licenseOptimizerConfigurationEnhancer
						.toApplicationConfigurations(cp.ip.configurationService.load().getLicenseOptimizerConfiguration());
			}
		}
		return configurations;
	}
	
	/**
	 * Returns <code>true</code> if the given inactivity period is shorter than 15 minutes,
	 * but <code>false</code> if the plugin runs in testing mode.<br>
	 * <br>
	 * The duration is rounded down to full minutes, so that durations of less than a minute
	 * are treated equal to durations of exactly 0 min.
	 * 
	 */
	private boolean needsInactivityPeriodConfigUpdate(Duration inactivityPeriodDuration) {
		return !UserDeactivatorAppProperties.isTestingMode() && inactivityPeriodDuration.toMinutes() < 15;
	}	
	
	/**
	 * Moves a single optimized-users group into the group list for one application key, but only
	 * while that list is still empty, and then applies the map. For example, a group "lo-users"
	 * with an empty list for "jira-core" writes jira-core_optimizedUsersGroups = ["lo-users"]. A
	 * non-empty list is left as it is.
	 */
	private Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> migrateOptimizedUsersGroupToGroupsIfRequired(
			Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> configurations, String appKey) {

		String optimizedUsersGroup = configurations.get(appKey).getOptimizedUsersGroup();
		List<String> optimizedUsersGroups = configurations.get(appKey).getOptimizedUsersGroups();
		if(optimizedUsersGroup != null && optimizedUsersGroups.isEmpty()) {
			configurations = updateLicenseOptimizerConfiguration(configurations, appKey + "_optimizedUsersGroups", "", Collections.singletonList(optimizedUsersGroup));
			licenseOptimizerConfigurationService.applyConfiguration(configurations, false);
		}
		return configurations;
	}
}
