/*
 * Adapts the stored license-optimizer settings to the applications the host currently reports, and
 * turns them into typed per-application values. The settings live in one flat map from
 * (application, field name) keys to raw values. enhance removes keys of applications no longer
 * reported, fills defaults for newly seen ones and attaches a value/label list for display; reduce
 * drops unknown field names, guarantees a license buffer per application and clears that list
 * again. toApplicationConfigurations groups the same map by application and hands each group to
 * ApplicationConfiguration.fromInternalProperties, which casts and parses the raw values, while
 * enhance and reduce mutate the passed configuration in place.
 */
package de.priritor.userdeactivator.model;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a named component so that the injected LicenseHandler can supply the installed
 * product keys and their license details.
 */
@Named
public class LicenseOptimizerConfigurationEnhancer {

    /**
     * Optimize duration given to newly found applications and used by fromInternalProperties when
     * none is stored; enhance stores it as its ISO-8601 text, PT1H.
     */
    private static final Duration DEFAULT_DURATION = Duration.ofHours(1);

    /**
     * License buffer used when an application has none: enhance and reduce write it into the map,
     * and fromInternalProperties applies it unless withoutDefaultLicenseBuffer is set.
     */
    private static final int DEFAULT_LICENSE_BUFFER = 5;

    private final LicenseHandler licenseHandler;

    private static final Logger log = LoggerFactory.getLogger(LicenseOptimizerConfigurationEnhancer.class);

    @Inject
    public LicenseOptimizerConfigurationEnhancer(@ComponentImport LicenseHandler licenseHandler) {
        this.licenseHandler = licenseHandler;
    }

    /**
     * Returns the same instance it was given, after mutating its property map, so
     * getLicenseOptimizerConfiguration() must not be null. Example: with stored keys for jira and
     * for an application x that the host no longer reports, and product keys [jira, conf], the x
     * keys are removed, jira's values stay as they are, and conf gets active=false,
     * optimizeDuration="PT1H" and licenseBuffer=5.
     */
    public UserDeactivatorConfiguration enhance(UserDeactivatorConfiguration conf) {

        // properties is the live map of conf, so every change below lands directly in the
        // configuration.
        final var properties = conf.getLicenseOptimizerConfiguration().properties;

        // Taken before the removal below; an application counts as known as soon as it has any
        // key, whatever field that key names.
        final var currentApplications =
                properties.keySet().stream().map(propertyNameHolder -> propertyNameHolder.application).collect(Collectors.toSet());

        final var allApplications = licenseHandler.getProductKeys();

        // remove all that are not installed anymore
        properties.keySet().removeIf((LicenseOptimizerConfiguration.PropertyNameHolder propertyNameHolder) -> !allApplications.contains(propertyNameHolder.application));

        // Rebuilt on every call from the reported products; if a product's license details come
        // back null, requireNonNull throws NullPointerException and enhance stops after the
        // removal above has already happened.
        conf.getLicenseOptimizerConfiguration()
                .setApplicationAndFriendlyNameMaps(
                        allApplications
                                .stream()
                                .map(application -> {
                                    // Each map holds exactly the two entries value and label,
                                    // hence the capacity of 2.
                                    final Map<String, String> applicationMap = new HashMap<>(2);
                                    applicationMap.put("value", application);
                                    applicationMap.put("label", Objects.requireNonNull(licenseHandler.getProductLicenseDetails(application)).getProductDisplayName());
                                    return applicationMap;
                                })
                                .collect(Collectors.toList())
                );

        // Only applications with no key at all get defaults, so an already known application keeps
        // its values even when some of its fields are missing.
        allApplications
                .stream()
                .filter(application -> !currentApplications.contains(application))
                .forEach(application -> {
                    // Storing false keeps a new application inactive until it is switched on;
                    // fromInternalProperties still parses it because active is present.
                    properties.put(new LicenseOptimizerConfiguration.PropertyNameHolder(application, ApplicationConfiguration.FIELD_NAME_ACTIVE), Boolean.FALSE);
                    properties.put(new LicenseOptimizerConfiguration.PropertyNameHolder(application, ApplicationConfiguration.FIELD_NAME_OPTIMIZE_DURATION), DEFAULT_DURATION.toString());
                    properties.put(new LicenseOptimizerConfiguration.PropertyNameHolder(application, ApplicationConfiguration.FIELD_NAME_LICENSE_BUFFER), DEFAULT_LICENSE_BUFFER);
                });

        return conf;
    }

    /**
     * Normalizes the configuration in place. Example: {(jira, active)=true, (jira, foo)=1} becomes
     * {(jira, active)=true, (jira, licenseBuffer)=5}. The missing buffer keys are collected into a
     * separate map before putAll, because adding to properties while streaming its own key set
     * would modify the map being iterated.
     */
    public void reduce(UserDeactivatorConfiguration conf) {
        final var licenseOptimizerConfiguration = conf.getLicenseOptimizerConfiguration();
        // remove all that are not recognized
        licenseOptimizerConfiguration.properties.entrySet().removeIf((e) -> !ApplicationConfiguration.RECOGNIZED_FIELDS.contains(e.getKey().name));

        // add the default license buffer to every application that has none yet
        licenseOptimizerConfiguration.properties.putAll(
                licenseOptimizerConfiguration.properties.keySet()
                        .stream()
                        // fetch all applications in the list
                        .map(propertyNameHolder -> propertyNameHolder.application)
                        .distinct()
                        // create the license buffer key for each application
                        .map((String application) -> new LicenseOptimizerConfiguration.PropertyNameHolder(application, ApplicationConfiguration.FIELD_NAME_LICENSE_BUFFER))
                        // filter out all that are already in there
                        .filter(propertyNameHolder -> !licenseOptimizerConfiguration.properties.containsKey(propertyNameHolder))
                        // collect into a map of license buffer key => default buffer
                        .collect(Collectors.toMap(Function.identity(), propertyName -> DEFAULT_LICENSE_BUFFER))
        );

        // Clears the value/label list that enhance derives from the host's products, undoing that
        // part of enhance.
        licenseOptimizerConfiguration.setApplicationAndFriendlyNameMaps(null);
    }

    /**
     * Same as the two-argument form with withoutDefaultLicenseBuffer false, so every returned
     * application has a license buffer, 5 when none is stored.
     */
    public Map<String, ApplicationConfiguration> toApplicationConfigurations(LicenseOptimizerConfiguration conf) {
        return toApplicationConfigurations(conf, false);
    }

    /**
     * @param conf,                               the currently set configuration
     * @param withoutDefaultLicenseBuffer,        when this is true, no default license buffer is used for applications that have none set
     * @return a map with the information's about the applications
     */
    public Map<String, ApplicationConfiguration> toApplicationConfigurations(LicenseOptimizerConfiguration conf, boolean withoutDefaultLicenseBuffer) {
        // Grouping copies the entries into per-application lists, so conf itself is not changed.
        // Applications whose group has no active entry, or a null active value, are left out.
        // Example: {(jira, active)=true, (jira, licenseBuffer)=3, (conf, optimizeDuration)="PT2H"}
        // yields only jira, with buffer 3 and the one-hour default duration.
        return conf.properties.entrySet()
                .stream()
                // group by the application, 'jira'
                .collect(Collectors.groupingBy(e -> e.getKey().application))
                .entrySet()
                .stream()
                // parse the properties of each application
                .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), ApplicationConfiguration.fromInternalProperties(e.getValue(), withoutDefaultLicenseBuffer)))
                .filter(e -> e.getValue().isPresent())
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get()));
    }

    /**
     * Simple POJO class for mapping
     */
    public static final class ApplicationConfiguration {
        /**
         * Field names form the name part of the property keys; fromInternalProperties matches them
         * with exact, case-sensitive String.equals.
         */
        public static final String FIELD_NAME_ACTIVE = "active";
        public static final String FIELD_NAME_ADDITIONAL_CHECK = "performAdditionalCheck";
        public static final String FIELD_NAME_OPTIMIZED_USERS_GROUP = "optimizedUsersGroup";
        public static final String FIELD_NAME_OPTIMIZED_USERS_GROUPS = "optimizedUsersGroups";
        public static final String FIELD_NAME_ACCESS_GROUP = "accessGroup";
        public static final String FIELD_NAME_OPTIMIZE_DURATION = "optimizeDuration";
        public static final String FIELD_NAME_LICENSE_BUFFER = "licenseBuffer";
        public static final String FIELD_NAME_SEARCH_ONLY_IN_DIRECTORY_ID = "searchOnlyInDirectoryId";
        public static final String FIELD_NAME_SEARCH_ONLY_IN_DIRECTORY = "searchOnlyInDirectory";
        public static final String FIELD_NAME_QUERY_AVAILABLE_LICENSES_EVERY_MIN_ONLY = "queryAvailableLicensesEveryMinuteOnly";
        public static final String FIELD_NAME_ENDPOINTS_TO_BE_IGNORED = "endpointsToBeIgnored";
        public static final String FIELD_NAME_OPTIMISED_USER_SEARCH = "optimisedUserSearch";
        public static final String FIELD_NAME_JSM_AUTO_ASSIGN_ISSUE = "jsmAutoAssignIssue";
        public static final String FIELD_NAME_JSM_ATLASSIAN_NOTIFICATION_BUGFIX = "jsmAtlassianNotificationBugfix";
        public static final String FIELD_NAME_JSO_ATLASSIAN_BUG_76069_FIX = "jiraSoftwareAtlassianBug7606Fix";
        public static final String FIELD_NAME_ADD_TO_OPTIMIZED_GROUP_ON_LOGIN = "addToOptimizedUsersGroupsOnLogin";
        /**
         * Holds every field-name constant above; reduce deletes any property whose name is not in
         * this set, so a new field must be added here as well or it is discarded.
         */
        protected static final Set<String> RECOGNIZED_FIELDS = new HashSet<>(Arrays.asList(FIELD_NAME_ACTIVE, FIELD_NAME_OPTIMIZED_USERS_GROUP, FIELD_NAME_OPTIMIZED_USERS_GROUPS,
                FIELD_NAME_ACCESS_GROUP, FIELD_NAME_OPTIMIZE_DURATION, FIELD_NAME_LICENSE_BUFFER,
                FIELD_NAME_ADDITIONAL_CHECK, FIELD_NAME_SEARCH_ONLY_IN_DIRECTORY_ID,
                FIELD_NAME_SEARCH_ONLY_IN_DIRECTORY, FIELD_NAME_QUERY_AVAILABLE_LICENSES_EVERY_MIN_ONLY, FIELD_NAME_ENDPOINTS_TO_BE_IGNORED, FIELD_NAME_OPTIMISED_USER_SEARCH,
                FIELD_NAME_JSM_AUTO_ASSIGN_ISSUE, FIELD_NAME_JSM_ATLASSIAN_NOTIFICATION_BUGFIX, FIELD_NAME_JSO_ATLASSIAN_BUG_76069_FIX, FIELD_NAME_ADD_TO_OPTIMIZED_GROUP_ON_LOGIN
        ));

        /**
         * Every field is final and set only by the private constructor, which only
         * fromInternalProperties calls, so an instance never changes after parsing.
         */
        private final boolean active;
        private final String optimizedUsersGroup;
        /**
         * Stored without copying: either Collections.emptyList() when nothing usable is stored, or
         * the ArrayList built by convertToListOfString; the same holds for endpointsToBeIgnored.
         */
        private final List<String> optimizedUsersGroups;
        private final String accessGroup;
        private final Duration optimizeDuration;

        private final boolean performAdditionalCheck;

        /**
         * Never null, because fromInternalProperties passes a primitive long; it is -4 when no
         * parseable id is stored.
         */
        private final Long searchOnlyInDirectoryId;

        private final boolean searchOnlyInDirectory;
        private final boolean queryAvailableLicensesEveryMinuteOnly;
        private final List<String> endpointsToBeIgnored;
        private final boolean optimisedUserSearch;
        private final boolean jsmAutoAssignIssue;
        private final boolean jsmAtlassianNotificationBugfix;
        private final boolean jiraSoftwareAtlassianBug7606Fix;
        private final boolean addToOptimizedUsersGroupsOnLogin;
        /**
         * Null only when withoutDefaultLicenseBuffer was true and no non-null licenseBuffer entry
         * exists for the application.
         */
        private final Integer licenseBuffer;

        private ApplicationConfiguration(boolean active, String optimizedUsersGroup, List<String> optimizedUsersGroups,
                                         String accessGroup, Duration optimizeDuration, Integer licenseBuffer, boolean performAdditionalCheck, Long searchOnlyInDirectoryId,
                                         boolean searchOnlyInDirectory, boolean queryAvailableLicensesEveryMinuteOnly, List<String> endpointsToBeIgnored, boolean optimisedUserSearch,
                                         boolean jsmAutoAssignIssue, boolean jsmAtlassianNotificationBugfix, boolean jiraSoftwareAtlassianBug7606Fix, boolean addToOptimizedUsersGroupsOnLogin) {
            this.active = active;
            this.optimizedUsersGroup = optimizedUsersGroup;
            this.optimizedUsersGroups = optimizedUsersGroups;
            this.accessGroup = accessGroup;
            this.optimizeDuration = optimizeDuration;
            this.licenseBuffer = licenseBuffer;
            this.performAdditionalCheck = performAdditionalCheck;
            this.searchOnlyInDirectoryId = searchOnlyInDirectoryId;
            this.searchOnlyInDirectory = searchOnlyInDirectory;
            this.queryAvailableLicensesEveryMinuteOnly = queryAvailableLicensesEveryMinuteOnly;
            this.endpointsToBeIgnored = endpointsToBeIgnored;
            this.optimisedUserSearch = optimisedUserSearch;
            this.jsmAutoAssignIssue = jsmAutoAssignIssue;
            this.jsmAtlassianNotificationBugfix = jsmAtlassianNotificationBugfix;
            this.jiraSoftwareAtlassianBug7606Fix = jiraSoftwareAtlassianBug7606Fix;
            this.addToOptimizedUsersGroupsOnLogin = addToOptimizedUsersGroupsOnLogin;
        }

        public boolean isActive() {
            return active;
        }

        public String getOptimizedUsersGroup() {
            return this.optimizedUsersGroup;
        }

        public List<String> getOptimizedUsersGroups() {
            return this.optimizedUsersGroups;
        }

        public String getAccessGroup() {
            return this.accessGroup;
        }

        public Duration getOptimizeDuration() {
            return this.optimizeDuration;
        }

        public Integer getLicenseBuffer() {
            return this.licenseBuffer;
        }

        public boolean isPerformAdditionalCheck() {
            return performAdditionalCheck;
        }

        public Long getSearchOnlyInDirectoryId() {
            return searchOnlyInDirectoryId;
        }

        public boolean searchOnlyInDirectory() {
            return searchOnlyInDirectory;
        }

        public boolean isQueryAvailableLicensesEveryMinuteOnly() {
            return queryAvailableLicensesEveryMinuteOnly;
        }

        public List<String> getEndpointsToBeIgnored() {
            return endpointsToBeIgnored;
        }

        public boolean isOptimisedUserSearch() {
            return optimisedUserSearch;
        }

        public boolean isJsmAutoAssignIssue() {
            return jsmAutoAssignIssue;
        }

        public boolean isJsmAtlassianNotificationBugfix() {
            return jsmAtlassianNotificationBugfix;
        }

        public boolean isJiraSoftwareAtlassianBug7606Fix() {
            return jiraSoftwareAtlassianBug7606Fix;
        }

        public boolean isAddToOptimizedUsersGroupsOnLogin() {
            return addToOptimizedUsersGroupsOnLogin;
        }

        /**
         * Accepts only a List; any other value yields an empty list. Elements that are not
         * Strings, null included, become empty strings so that positions are kept, e.g. ["a", 3,
         * null] gives ["a", "", ""].
         */
        private static List<String> convertToListOfString(Object object) {
            if (object instanceof List) {
                final var tempList = (List<?>) object;
                final var stringList = new ArrayList<String>();
                for (var o : tempList) {
                    if (o instanceof String) {
                        stringList.add(((String) o));
                    } else {
                        stringList.add("");
                    }
                }
                return stringList;
            } else {
                return new ArrayList<>();
            }
        }

        /**
         * Builds one application's settings from its raw entries; any field not present in the
         * list keeps the default set below, and the result is empty when no active value is
         * present. Values other than the duration and the directory id are cast directly, so a
         * value of the wrong type, such as a String under active, throws ClassCastException out of
         * toApplicationConfigurations.
         */
        private static Optional<ApplicationConfiguration> fromInternalProperties(List<Map.Entry<LicenseOptimizerConfiguration.PropertyNameHolder, Object>> properties,
                                                                                 boolean withoutDefaultLicenseBuffer) {
            // helper variables
            Boolean active = null;
            String optimizedUsersGroup = null;
            List<String> optimizedUsersGroups = Collections.emptyList();
            String accessGroup = null;
            Duration optimizeDuration = DEFAULT_DURATION;
            // With withoutDefaultLicenseBuffer set, a null result lets callers tell a missing
            // buffer apart from a stored one.
            Integer licenseBuffer = withoutDefaultLicenseBuffer ? null : DEFAULT_LICENSE_BUFFER;
            Boolean performAdditionalCheck = false;
            // Kept when the entry is missing, null or not numeric.
            long searchOnlyInDirectoryId = -4L;
            boolean searchOnlyInDirectory = false;
            boolean queryAvailableLicensesEveryMinuteOnly = false;
            List<String> endpointsToBeIgnored = Collections.emptyList();
            Boolean optimisedUserSearch = false;
            Boolean jsmAutoAssignIssue = false;
            Boolean jsmAtlassianNotificationBugfix = false;
            // The only flag that defaults to true when no entry is stored.
            Boolean jiraSoftwareAtlassianBug7606Fix = true;
            Boolean addToOptimizedUsersGroupsOnLogin = false;

            for (Map.Entry<LicenseOptimizerConfiguration.PropertyNameHolder, Object> entry : properties) {
                final var fieldName = entry.getKey().name;

                if (FIELD_NAME_ACTIVE.equals(fieldName)) {
                    active = (Boolean) entry.getValue();
                } else if (FIELD_NAME_ADDITIONAL_CHECK.equals(fieldName)) {
                    performAdditionalCheck = (Boolean) entry.getValue();
                } else if (FIELD_NAME_OPTIMIZED_USERS_GROUP.equals(fieldName)) {
                    optimizedUsersGroup = (String) entry.getValue();
                } else if (FIELD_NAME_OPTIMIZED_USERS_GROUPS.equals(fieldName) && entry.getValue() != null) {
                    optimizedUsersGroups = convertToListOfString(entry.getValue());
                } else if (FIELD_NAME_ACCESS_GROUP.equals(fieldName)) {
                    accessGroup = (String) entry.getValue();
                } else if (FIELD_NAME_OPTIMIZE_DURATION.equals(fieldName)) {
                    try {
                        // Going through toString accepts both a stored String such as "PT30M" and
                        // a Duration; text that is not ISO-8601 is logged and leaves the previous
                        // value, by default one hour, in place.
                        optimizeDuration = Duration.parse(entry.getValue().toString());
                    } catch (DateTimeParseException dateTimeParseException) {
                        log.error("Could not parse optimizeDuration {}", entry.getValue());
                    }
                } else if (FIELD_NAME_LICENSE_BUFFER.equals(fieldName) && entry.getValue() != null) {
                    licenseBuffer = (Integer) entry.getValue();
                } else if (FIELD_NAME_SEARCH_ONLY_IN_DIRECTORY_ID.equals(fieldName) && entry.getValue() != null) {
                    try {
                        // Going through toString lets a number stored as Integer, Long or String
                        // parse, e.g. "10001" gives 10001L.
                        searchOnlyInDirectoryId = Long.parseLong(entry.getValue().toString());
                    } catch (NumberFormatException e) {
                        log.error("Could not parse searchOnlyInDirectoryId {}, this will result in a search across all directories", entry.getValue());
                    }
                } else if (FIELD_NAME_SEARCH_ONLY_IN_DIRECTORY.equals(fieldName)) {
                    searchOnlyInDirectory = (Boolean) entry.getValue();
                } else if (FIELD_NAME_QUERY_AVAILABLE_LICENSES_EVERY_MIN_ONLY.equals(fieldName)) {
                    queryAvailableLicensesEveryMinuteOnly = (Boolean) entry.getValue();
                } else if (FIELD_NAME_ENDPOINTS_TO_BE_IGNORED.equals(fieldName) && entry.getValue() != null) {
                    endpointsToBeIgnored = convertToListOfString(entry.getValue());
                } else if (FIELD_NAME_OPTIMISED_USER_SEARCH.equals(fieldName)) {
                    optimisedUserSearch = (Boolean) entry.getValue();
                } else if (FIELD_NAME_JSM_AUTO_ASSIGN_ISSUE.equals(fieldName)) {
                    jsmAutoAssignIssue = (Boolean) entry.getValue();
                } else if (FIELD_NAME_JSM_ATLASSIAN_NOTIFICATION_BUGFIX.equals(fieldName)) {
                    jsmAtlassianNotificationBugfix = (Boolean) entry.getValue();
                } else if (FIELD_NAME_JSO_ATLASSIAN_BUG_76069_FIX.equals(fieldName)) {
                    jiraSoftwareAtlassianBug7606Fix = (Boolean) entry.getValue();
                } else if (FIELD_NAME_ADD_TO_OPTIMIZED_GROUP_ON_LOGIN.equals(fieldName)) {
                    addToOptimizedUsersGroupsOnLogin = (Boolean) entry.getValue();
                }
            }

            // active has no default, so an application whose entries lack it is treated as not
            // configured and is left out by the caller.
            if (active == null || optimizeDuration == null) {
                return Optional.empty();
            } else {
                return Optional
                        .of(
                                new ApplicationConfiguration(active, optimizedUsersGroup, optimizedUsersGroups,
                                        accessGroup, optimizeDuration, licenseBuffer, performAdditionalCheck, searchOnlyInDirectoryId,
                                        searchOnlyInDirectory, queryAvailableLicensesEveryMinuteOnly, endpointsToBeIgnored,
                                        optimisedUserSearch, jsmAutoAssignIssue, jsmAtlassianNotificationBugfix, jiraSoftwareAtlassianBug7606Fix, addToOptimizedUsersGroupsOnLogin
                                )
                        );
            }
        }
    }

}
