/*
 * Builds an analytics payload from the saved plugin configuration. It loads the configuration and
 * reads the auto-deactivation settings. It turns the licence-optimizer configuration into one
 * active flag per application. It puts these, together with the host and plugin versions, into an
 * ordered map. The result is tagged with the preview consent level it was built for.
 */
package de.priritor.userdeactivator.configuration;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import de.priritor.commons.license.PluginProperties;
import de.priritor.reconfigure.analytics.ConfigAnalyticsPayload;
import de.priritor.reconfigure.api.AnalyticsProvider;
import de.priritor.userdeactivator.model.AutoDeactivateConfiguration;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.model.UserDeactivatorConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The plugin's analytics provider. A preview consent level above 0 gets what would be sent at that
 * level: host product and version, plugin version and the features the saved configuration switches
 * on, never user names, groups or e-mail addresses. Without a preview the consent given counts; no
 * consent is stored, so nothing is sent.
 */
@Named
public class ConfiguredFeaturesAnalyticsProvider implements AnalyticsProvider {

    private final ApplicationProperties applicationProperties;
    private final UserDeactivatorConfigurationService configurationService;
    private final LicenseOptimizerConfigurationEnhancer licenseOptimizerConfigurationEnhancer;

    @Inject
    public ConfiguredFeaturesAnalyticsProvider(@ComponentImport ApplicationProperties applicationProperties,
            UserDeactivatorConfigurationService configurationService,
            LicenseOptimizerConfigurationEnhancer licenseOptimizerConfigurationEnhancer) {
        this.applicationProperties = applicationProperties;
        this.configurationService = configurationService;
        this.licenseOptimizerConfigurationEnhancer = licenseOptimizerConfigurationEnhancer;
    }

    @Override
    public Optional<ConfigAnalyticsPayload> getAnalyticsPayload(Integer previewConsentLevel) {
        // Null, zero and negative levels all return an empty Optional before the configuration is
        // loaded, so neither the configuration service nor the enhancer is called.
        if (previewConsentLevel == null || previewConsentLevel <= 0) {
            return Optional.empty();
        }
        UserDeactivatorConfiguration conf = configurationService.load();
        AutoDeactivateConfiguration autoDeactivation = conf.getAutoDeactivateConfiguration();
        // TreeMap keeps the application names sorted, so the flags come out in the same
        // alphabetical order on every call, whatever order the enhancer returns them in.
        Map<String, Boolean> licenseOptimizerActive = new TreeMap<>();
        licenseOptimizerConfigurationEnhancer.toApplicationConfigurations(conf.getLicenseOptimizerConfiguration())
                .forEach((application, applicationConf) -> licenseOptimizerActive.put(application, applicationConf.isActive()));

        // LinkedHashMap keeps keys in insertion order, so the payload's fields always appear in
        // the order they are put below.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("hostProduct", applicationProperties.getDisplayName());
        data.put("hostVersion", applicationProperties.getVersion());
        data.put("pluginVersion", PluginProperties.get("pluginVersion"));
        // Only the auto-deactivation flag and its mode are taken; the configuration's user, group
        // and e-mail lists are never copied into the payload.
        data.put("autoDeactivationActive", autoDeactivation.isActive());
        data.put("deactivationMode", autoDeactivation.getDeactivationMode());
        data.put("licenseOptimizerActive", licenseOptimizerActive);
        data.put("statisticsJobEnabled", conf.getIsStatisticsJobEnabled());
        // The level is passed through unchanged. For example, a preview at level 2 yields a
        // payload marked 2, built from the configuration as it is saved now.
        return Optional.of(new ConfigAnalyticsPayload(previewConsentLevel, data));
    }
}
