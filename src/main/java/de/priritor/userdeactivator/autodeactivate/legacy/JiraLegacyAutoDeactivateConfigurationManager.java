/*
 * Reads the auto-deactivation configuration stored as JSON in a Jira property set and converts it
 * into the current AutoDeactivateConfiguration. The JSON is split over several keys that share one
 * prefix. The keys are joined in numeric suffix order, deserialized into LegacyAutoDeactivateBean
 * and mapped by its toConfiguration. Every failure path ends in an empty Optional.
 */
package de.priritor.userdeactivator.autodeactivate.legacy;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.opensymphony.module.propertyset.PropertySet;

import de.priritor.userdeactivator.model.AutoDeactivateConfiguration;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class JiraLegacyAutoDeactivateConfigurationManager
    implements LegacyAutoDeactivateConfigurationManager {
    
    /**
     * Both constants decide where the legacy data is read from, so changing either one makes the
     * lookup find nothing.
     */
    public static final String PROPERTY_SET_NAME = "com.riadalabs.jira.plugins.userdeactivator";
    public static final String PROPERTY_SET_KEY_PREFIX = "autodeactivation";

    private static final Logger log = LoggerFactory.getLogger(JiraLegacyAutoDeactivateConfigurationManager.class);
    
    private final JiraPropertySetFactory jiraPropertySetFactory;
    
    @Inject
    public JiraLegacyAutoDeactivateConfigurationManager(final @JiraImport JiraPropertySetFactory jiraPropertySetFactory) {
        this.jiraPropertySetFactory = jiraPropertySetFactory;
    }

    @Override
    public Optional<AutoDeactivateConfiguration> loadLegacyConfiguration() {
        PropertySet propertySet = jiraPropertySetFactory.buildNoncachingPropertySet(PROPERTY_SET_NAME);
        // Each key ends in one separator character and an integer, which is parsed so the keys
        // sort numerically: suffixes 1, 2 and 10 are joined in that order, where a string sort
        // would put 10 before 2. A key without that integer suffix makes parseInt throw.
        String json = ((Collection<String>) propertySet.getKeys(PROPERTY_SET_KEY_PREFIX, 5)).stream()
                            .sorted(Comparator.<String, Integer>comparing(key -> Integer.parseInt(key.substring(PROPERTY_SET_KEY_PREFIX.length() + 1))))
                            .map(propertySet::getString)
                            .collect(Collectors.joining());
        // No matching keys, or only empty values, give an empty string and count as no legacy
        // configuration.
        if (json.isEmpty()) {
            log.info("No legacy auto-deactivation configuration found");
            return Optional.empty();
        }
        Optional<LegacyAutoDeactivateBean> optionalBean = GlobalObjectMapper.deserializeFromJson(json, LegacyAutoDeactivateBean.class);
        if (!optionalBean.isPresent()) {
            log.error("Could not load auto-deactivation configuration");
            return Optional.empty();
        }
        // A NumberFormatException inside toConfiguration also yields an empty Optional, but
        // without a log entry here.
        return optionalBean.get().toConfiguration();
    }
}
