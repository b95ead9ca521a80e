/*
 * Loads, validates and saves the user deactivator configuration for a reconfigure UI, and builds
 * the data that UI starts from. getFrontendDTO loads the stored configuration, enhances it into
 * per-application form and validates it. It wraps the result with the license status in a
 * FrontendDto, which also builds the initial frontend state and a SelectionLists of dropdown
 * options. update reduces the configuration and compares both cron expressions with the stored
 * copy before saving, then re-upserts only the tasks whose schedule changed. On Jira or Confluence
 * it then reapplies the license optimizer settings and returns the configuration in enhanced form.
 */
package de.priritor.userdeactivator.configuration;

import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.statistics.CloudMigrationService;
import de.priritor.commons.util.ClasspathUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.LabelValue;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.Utils;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationSaveFailedException;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.FrontendDTO;
import de.priritor.userdeactivator.autodeactivate.AutoDeactivateTask;
import de.priritor.userdeactivator.model.AutoDeactivateConfiguration;
import de.priritor.userdeactivator.model.LicenseOptimizerConfiguration;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.model.UserDeactivatorConfiguration;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.job.AbstractUpdateUsersJob;
import de.priritor.userdeactivator.statistics.ActivityStatisticsCollectionTask;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * Configuration service of the user deactivator: loads, validates and saves the {@link UserDeactivatorConfiguration}.
 *
 * <p>The {@link LicenseOptimizerConfiguration} is split into per-application configurations for validation and
 * frontend display, and reduced again before saving.</p>
 */
@Named
public class ReconfigureServiceImpl implements ConfigurationService<UserDeactivatorConfiguration> {

    static {
        // Runs once when the class loads, so the shared mapper can handle java.time types such as
        // Period and Duration before any configuration is serialized.
        Utils.getObjectMapper().registerModule(new JavaTimeModule());
    }

    /**
     * UI string template for "more than X minutes" entries of the optimizer duration list.
     */
    private static final Object MORE_THAN_X_MINUTES = "more than %s minutes";
    /**
     * UI string template for "more than X days" entries of the optimizer duration list.
     */
    private static final Object MORE_THAN_X_DAYS = "more than %s days";
    /**
     * UI string template for "more than X hours" entries of the optimizer duration list.
     */
    private static final Object MORE_THAN_X_HOURS = "more than %s hour";
    /**
     * Label for the "none" application key in the application keys list.
     */
    public static final String COMMON_VALUE_DESCRIPTION_NONE = "None";
    /**
     * Label for the "any" application key and for the directory entry with id -4.
     */
    public static final String COMMON_VALUE_DESCRIPTION_ANY = "Any";
    /**
     * Label for the "none-any" key, which is also the default application access filter in initTab
     * and getDefaultApplicationAccess.
     */
    public static final String COMMON_VALUE_DESCRIPTION_NONE_OR_ANY = "All Users";
    /**
     * Field keys under which the auto-deactivation messages are added to the validation result.
     */
    private static final String FIELD_BEFORE_EMAIL = "beforeEmail";
    private static final String FIELD_DEACTIVATION_MODE = "deactivationMode";
    private static final String FIELD_AUTO_DEACTIVATION_REPORT_RECIPIENTS = "autoDeactivationReportRecipients";
    private static final String FIELD_EXCLUSION_GROUPS = "exclusionGroups";
    private static final String FIELD_GROUPS_TO_REMOVE_FROM = "groupsToRemoveFrom";
    /**
     * Year count of a {@link Period} marking a development period offered in testing mode.
     * The days of such a period are counted as minutes.
     */
    private static final int PERIOD_SPECIAL_BASE_YEARS = 100;
    /**
     * Inclusive upper bound of the license buffer, used both in the range check and in its
     * messages.
     */
    private static final int LICENSE_BUFFER_MAX = 1000;

    private final ComponentProvider cp;
    /**
     * Re-upserted by update only when the save succeeded and the auto-deactivation cron expression
     * changed.
     */
    private final AutoDeactivateTask autoDeactivateTask;
    /**
     * Used by update to schedule the auto-deactivation task and to apply the per-application
     * configurations.
     */
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    /**
     * Re-upserted by update only when the save succeeded and the statistics cron expression
     * changed.
     */
    private final ActivityStatisticsCollectionTask activityStatisticsCollectionTask;
    /**
     * Supplies the cloud migration savings data placed in the frontend state.
     */
    private final CloudMigrationService cloudMigrationService;

    @Inject
    public ReconfigureServiceImpl(ComponentProvider cp, AutoDeactivateTask autoDeactivateTask, LicenseOptimizerConfigurationService licenseOptimizerConfigurationService, ActivityStatisticsCollectionTask activityStatisticsCollectionTask, CloudMigrationService cloudMigrationService) {
        this.cp = cp;
        this.autoDeactivateTask = autoDeactivateTask;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
        this.activityStatisticsCollectionTask = activityStatisticsCollectionTask;
        this.cloudMigrationService = cloudMigrationService;
    }

    @Override
    public Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory,
            PrivilegeChecker.AccessMode accessMode, String uiPath) {
        // The same sysadmin predicate is returned for every access mode and UI path, so reading
        // and writing need the same privilege.
        return privilegeFactory.isSysadmin();
    }

    @Override
    public FrontendDTO<UserDeactivatorConfiguration> getFrontendDTO(HttpServletRequest httpServletRequest, UserProfile userProfile, String uiPath) {
        // Enhancing before validating lets the per-application checks run on the same form the
        // frontend edits.
        final UserDeactivatorConfiguration userDeactivatorConfiguration =
                cp.ip.licenseOptimizerConfigurationEnhancer.enhance(cp.ip.configurationService.load());
        // The license is checked on every call, so the DTO carries the status at the time of the
        // request.
        return new FrontendDto(userDeactivatorConfiguration, validate(userDeactivatorConfiguration, null),
                cp.mp.licenseChecker.checkLicense());
    }

    @Override
    public ValidationResult validate(UserDeactivatorConfiguration userDeactivatorConfiguration, String uiPath) {
        // Both sections report into one root result; uiPath has no effect on the checks.
        final ValidationResult rootResult = ValidationResult.create();

        validateAutoDeactivateConfiguration(rootResult, userDeactivatorConfiguration.getAutoDeactivateConfiguration());
        validateLicenseOptimizerConfiguration(rootResult, userDeactivatorConfiguration.getLicenseOptimizerConfiguration());

        return rootResult;
    }

    /**
     * An inactive configuration is not checked at all and adds no section, so broken fields in it
     * pass validation.
     */
    private void validateAutoDeactivateConfiguration(ValidationResult rootValidationResult, AutoDeactivateConfiguration conf){
        if (!conf.isActive()) {
            return;
        }

        final ValidationResult configurationResult = ValidationResult.create();
        rootValidationResult.add("autoDeactivateConfiguration", configurationResult);

        // Without a deactivation mode the other checks are skipped, so the user sees only this
        // message until a mode is chosen.
        if (conf.getDeactivationMode() == null) {
            configurationResult.add(FIELD_DEACTIVATION_MODE, "Deactivation mode must not be null", null);
            return;
        }

        if (conf.isActive() && StringUtil.isNullOrEmpty(conf.getCronExpression())) {
            configurationResult.add("cronExpression", "Please set up the auto deactivation schedule.", null);
        }

        if (StringUtil.isNullOrEmpty(conf.getBeforeEmailTemplate())) {
            configurationResult.add("beforeEmailTemplate", "The email template must not be empty", null);
        }

        // A null period means no warning email and is accepted; P0D and P-1D are rejected, P3D
        // passes.
        Period beforeEmailPeriod = conf.getBeforeEmail();
        if (beforeEmailPeriod != null && (beforeEmailPeriod.isZero() || beforeEmailPeriod.isNegative())) {
            configurationResult.add(FIELD_BEFORE_EMAIL, "Expiration email period, if specified, needs to positive", null);
        }

        // Names are trimmed first, so a whitespace-only entry such as "  " counts as empty.
        if(conf.getExclusionGroups().stream()
                .map(String::trim)
                .anyMatch(String::isEmpty)) {
            configurationResult.add(FIELD_EXCLUSION_GROUPS, "Exclusion groups cannot contain empty group name", null);
        }
        // Every name the group helper reports as missing is joined into one message, e.g.
        // "Non-existing group(s): a, b".
        String nonExistingGroups = conf.getExclusionGroups().stream()
                .filter(groupName -> ! cp.ip.groupHelper.checkGroupExistence(groupName))
                .collect(Collectors.joining(", "));
        if (!nonExistingGroups.isEmpty()) {
            configurationResult.add(FIELD_EXCLUSION_GROUPS, null, "Non-existing group(s): " + nonExistingGroups);
        }

        // Only the REMOVE_FROM_GROUPS mode needs a group here; other modes may leave the list
        // empty.
        if (conf.getDeactivationMode() == AutoDeactivateConfiguration.DeactivationMode.REMOVE_FROM_GROUPS && conf.getGroupsToRemoveFrom().isEmpty()) {
            configurationResult.add(FIELD_GROUPS_TO_REMOVE_FROM, "'Groups to remove' must contain at least one group", null);
        }

        if(conf.getGroupsToRemoveFrom().stream()
                .map(String::trim)
                .anyMatch(String::isEmpty)) {
            configurationResult.add(FIELD_GROUPS_TO_REMOVE_FROM, "'Groups to remove' cannot contain empty group name", null);
        }
        nonExistingGroups = conf.getGroupsToRemoveFrom().stream()
                .filter(groupName -> ! cp.ip.groupHelper.checkGroupExistence(groupName))
                .collect(Collectors.joining(", "));
        if (!nonExistingGroups.isEmpty()) {
            configurationResult.add(FIELD_GROUPS_TO_REMOVE_FROM, null, "Non-existing group(s): " + nonExistingGroups);
        }

        // Returning here is safe because this is the last check; all earlier messages are already
        // recorded.
        if (conf.getAutoDeactivationReportRecipients() == null || conf.getAutoDeactivationReportRecipients().isEmpty()) {
            return;
        }
        // Invalid addresses are collected so that one message names all of them.
        final List<String> invalidEmailAddresses = new ArrayList<>();
        for (String recipientEmailAddress : conf.getAutoDeactivationReportRecipients()) {
            if (!EmailValidator.getInstance().isValid(recipientEmailAddress)) {
                invalidEmailAddresses.add(recipientEmailAddress);
            }
        }

        if(invalidEmailAddresses.size() == 1) {
            configurationResult.add(FIELD_AUTO_DEACTIVATION_REPORT_RECIPIENTS,null,"Invalid email address: " + invalidEmailAddresses.get(0));
        }
        if(invalidEmailAddresses.size() > 1) {
            configurationResult.add(FIELD_AUTO_DEACTIVATION_REPORT_RECIPIENTS,null,"Invalid email addresses: " + String.join(", ", invalidEmailAddresses));
        }
    }

    /**
     * Splits the optimizer configuration into one entry per application and checks each one
     * separately. Messages are keyed by toRawForm(application, field), so they land on that
     * application's input. The license buffer is checked for every application; the remaining
     * checks run only for active ones.
     */
    private void validateLicenseOptimizerConfiguration(ValidationResult rootValidationResult, LicenseOptimizerConfiguration conf) {
        final ValidationResult licenseOptimizerConfigurationResult = ValidationResult.create();
        rootValidationResult.add("licenseOptimizerConfiguration", licenseOptimizerConfigurationResult);

        Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> value =
                cp.ip.licenseOptimizerConfigurationEnhancer.toApplicationConfigurations(conf, true);
        value.forEach((application, applicationConfiguration) -> {
            // A missing buffer gets its own message; -1 and 1001 fail the range check, while 0 and
            // 1000 pass.
            if (applicationConfiguration.getLicenseBuffer() == null) {
                licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder
                                .toRawForm(application, "licenseBuffer"),
                        "License buffer must be an integer value between 0 and " + LICENSE_BUFFER_MAX + " inclusive");
            }
            else if (applicationConfiguration.getLicenseBuffer() < 0 || applicationConfiguration.getLicenseBuffer() > LICENSE_BUFFER_MAX) {
                licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder
                                .toRawForm(application, "licenseBuffer"),
                        "License buffer must be of value between 0 and " + LICENSE_BUFFER_MAX + " inclusive");
            }

            // This return leaves only the current application's lambda; forEach goes on with the
            // next application.
            if (!(applicationConfiguration.isActive())) {
                return;
            }

            // Reports a missing group and a group the helper cannot find with different messages
            // under the given field.
            final BiConsumer<String, String> accessGroupValidator = (group, fieldName) -> {
                if (group == null) {
                    licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder.
                            toRawForm(application, fieldName), "Group must be specified");
                }
                else if (!(cp.ip.groupHelper.checkGroupExistence(group))) {
                    licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder.
                            toRawForm(application, fieldName), "Group does not exist");
                }
            };

            // A null or empty list gives one message; otherwise each missing group gets its own
            // message naming it.
            final BiConsumer<List<String>, String> optimizedGroupsValidator
                    = (groups, fieldName) -> {
                if (groups != null && !groups.isEmpty()) {
                    groups.forEach(group -> {
                        if (!cp.ip.groupHelper.checkGroupExistence(group)) {
                            licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder.
                                    toRawForm(application, fieldName), "Group " + group + " does not exist");
                        }
                    });
                }
                else {
                    licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder.
                            toRawForm(application, fieldName), "At least one group must be specified");
                }
            };

            final List<String> optimizedUsersGroups = applicationConfiguration.getOptimizedUsersGroups();
            final String accessGroup = applicationConfiguration.getAccessGroup();
            optimizedGroupsValidator.accept(optimizedUsersGroups, "optimizedUsersGroups");
            accessGroupValidator.accept(accessGroup, "accessGroup");

            // When the access group is also an allowed-users group, both fields are flagged so
            // both inputs show the conflict.
            if (optimizedUsersGroups != null && !optimizedUsersGroups.isEmpty()) {
                if (optimizedUsersGroups.contains(accessGroup)) {
                    licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder.
                            toRawForm(application, "optimizedUsersGroups"), "No Allowed Users Group must be the Access Group");
                    licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder.
                            toRawForm(application, "accessGroup"), "The License Group must not be in the Allowed Users Groups");
                }
            }

            // The access group must be one of the groups granting access to this application. If
            // it is not, a missing group is told apart from an existing group without access. A
            // missing group therefore collects a message here as well as from
            // accessGroupValidator.
            if (accessGroup != null) {
                if (!cp.mp.atlasUserAdapter.getGroupsForApplicationAccess(application).contains(accessGroup)) {
                    if (!cp.ip.groupHelper.checkGroupExistence(accessGroup)) {
                        licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder.
                                toRawForm(application, "accessGroup"), "Group '" + accessGroup + "' does not exist", null);
                    } else {
                        licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder.
                                toRawForm(application, "accessGroup"), "Group does not have access rights for the given application", null);
                    }
                }
            }

            // The three endpoint checks are independent, so one entry can get several messages. ""
            // gets the empty and leading-slash messages, " /" gets the leading-slash and root
            // messages, and "/" gets only the root message.
            final List<String> endpointsToBeIgnored = applicationConfiguration.getEndpointsToBeIgnored();
            if (!endpointsToBeIgnored.isEmpty()) {
                endpointsToBeIgnored.forEach(endpoint -> {
                    if (endpoint == null || endpoint.trim().isEmpty()) {
                        licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder.
                                toRawForm(application, "endpointsToBeIgnored"), "Please provide a valid endpoint path", null);
                    }
                    if (endpoint != null && !endpoint.startsWith("/")) {
                        licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder.
                                toRawForm(application, "endpointsToBeIgnored"), "Endpoint path must start with a /", null);
                    }
                    if (endpoint != null && endpoint.trim().equals("/")) {
                        licenseOptimizerConfigurationResult.add(LicenseOptimizerConfiguration.PropertyNameHolder.
                                toRawForm(application, "endpointsToBeIgnored"), "You must not ignore all endpoints by referring to / only", null);
                    }
                });
            }

        });
    }

    /**
     * The order of steps matters: reduce, then compare schedules against the stored copy, then
     * save, then reschedule. The optimizer settings are reapplied from a fresh load whether or not
     * save reported success. The validationResult argument is not read here. Any exception on the
     * way is wrapped in ConfigurationSaveFailedException.
     */
    @Override
    public UserDeactivatorConfiguration update(UserDeactivatorConfiguration userDeactivatorConfiguration, ValidationResult validationResult,
            String uiPath, UserProfile userProfile) throws ConfigurationSaveFailedException {
        try {
            // Its return value is not used, so the save relies on reduce working on the passed
            // configuration itself.
            cp.ip.licenseOptimizerConfigurationEnhancer.reduce(userDeactivatorConfiguration);

            // Both comparisons load the stored configuration, so they must run before save;
            // afterwards the stored copy would equal the new one and no change would be seen.
            boolean isNewAutoDeactivationSchedule = isNewAutoDeactivationSchedule(userDeactivatorConfiguration);
            boolean isNewStatisticsSchedule = isNewStatisticsSchedule(userDeactivatorConfiguration);

            // Rescheduling depends on this result, so a failed save leaves the existing tasks
            // untouched.
            boolean wasSavedSuccessfully = cp.ip.configurationService.save(userDeactivatorConfiguration);
            if (wasSavedSuccessfully && isNewAutoDeactivationSchedule) {
                autoDeactivateTask.upsertAutoDeactivationTask();
                licenseOptimizerConfigurationService.scheduleAutoDeactivationTask(true);
            }
            if (wasSavedSuccessfully && isNewStatisticsSchedule) {
                activityStatisticsCollectionTask.upsertStatisticsCollectionTask();
            }

            // Same platform condition that enables license optimizer support in the frontend
            // state.
            if (cp.mp.atlasCompatApiFactory.isJiraPlatform() || cp.mp.atlasCompatApiFactory.isConfluencePlatform()) {
                final Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> applicationApplicationConfigurationMap =
                    cp.ip.licenseOptimizerConfigurationEnhancer.toApplicationConfigurations(cp.ip.configurationService.load().getLicenseOptimizerConfiguration());
                licenseOptimizerConfigurationService.applyConfiguration(applicationApplicationConfigurationMap, true);
            }

            // Returns the per-application form, matching what getFrontendDTO hands to the
            // frontend.
            return cp.ip.licenseOptimizerConfigurationEnhancer.enhance(userDeactivatorConfiguration);
        } catch (Exception e) {
            throw new ConfigurationSaveFailedException("Saving config failed", e);
        }
    }

    private boolean isNewAutoDeactivationSchedule(UserDeactivatorConfiguration userDeactivatorConfiguration) {
        AutoDeactivateConfiguration oldConfig = cp.ip.configurationService.load().getAutoDeactivateConfiguration();
        // Objects.equals makes null to null no change, while null to a set expression, or one
        // expression to another, counts as a change.
        return !Objects.equals(oldConfig.getCronExpression(), userDeactivatorConfiguration.getAutoDeactivateConfiguration().getCronExpression());
    }

    private boolean isNewStatisticsSchedule(UserDeactivatorConfiguration userDeactivatorConfiguration) {
        String oldCronExpression = cp.ip.configurationService.load().getStatisticsJobCronExpression();
        String newCronExpression = userDeactivatorConfiguration.getStatisticsJobCronExpression();

        // Same outcome as Objects.equals: both null is no change, exactly one null is a change,
        // otherwise the strings are compared.
        if (oldCronExpression == null && newCronExpression == null) {
            return false;
        }

        if (oldCronExpression == null || newCronExpression == null) {
            return true;
        }

        return !oldCronExpression.equals(newCronExpression);
    }

    @Override
    public UserDeactivatorConfiguration getConfiguration(
            HttpServletRequest request, UserProfile userProfile,
            String uiPath) throws ConfigurationLoadFailedException {
        // Returns the stored form without enhancing it; only IllegalStateException from load is
        // converted, other exceptions propagate as they are.
        try {
            return cp.ip.configurationService.load();
        } catch (IllegalStateException e) {
            throw new ConfigurationLoadFailedException(e);
        }
    }

    /**
     * Non-static inner class, so its getters can reach cp and cloudMigrationService of the
     * enclosing service; its public getters form the JSON sent to the frontend.
     */
    @JsonAutoDetect
    public class FrontendDto implements FrontendDTO<UserDeactivatorConfiguration> {

        /**
         * Keys of the map built by getFrontendState.
         */
        public static final String FRONTEND_STATE_KEY_USER_BROWSER_FILTER_QUERY = "userBrowserFilterQuery";
        public static final String FRONTEND_STATE_KEY_USER_BROWSER_TABLE = "userBrowserTable";
        public static final String FRONTEND_STATE_KEY_FAILED_LOGIN_ATTEMPTS_FILTER_QUERY = "failedLoginAttemptsFilterQuery";
        public static final String FRONTEND_STATE_KEY_FAILED_LOGIN_ATTEMPTS_TABLE = "failedLoginAttemptsTable";
        public static final String FRONTEND_STATE_KEY_LICENSE_OPTIMIZER_WIZARD_BROWSER_FILTER_QUERY = "licenseOptimizerWizardBrowserFilterQuery";
        public static final String FRONTEND_STATE_KEY_LICENSE_OPTIMIZER_WIZARD_BROWSER_TABLE = "licenseOptimizerWizardBrowserTable";
        public static final String FRONTEND_STATE_KEY_DIAGNOSTIC_TAB = "diagnostic";
        public static final String FRONTEND_STATE_KEY_BULK_OPERATIONS_MODAL = "bulkOperationsModal";
        public static final String FRONTEND_STATE_KEY_CONFIRM_USER_OPERATION_MODAL = "confirmUserOperationModal";
        public static final String FRONTEND_STATE_KEY_LICENSE_OPTIMIZER_SUPPORT = "licenseOptimizerSupport";
        public static final String FRONTEND_STATE_KEY_LICENSE_OPTIMIZER_SHOW_LICENSE_BUFFER = "licenseOptimizerShowLicenseBuffer";
        public static final String FRONTEND_STATE_KEY_DIRECTORIES = "directories";
        public static final String FRONTEND_STATE_KEY_CLOUD_MIGRATION = "cloudMigration";
        /**
         * Set once by the constructor and returned unchanged by the getters.
         */
        UserDeactivatorConfiguration config;
        ValidationResult validationResult;
        LicenseStatus licenseState;

        FrontendDto(UserDeactivatorConfiguration config, ValidationResult validationResult, LicenseStatus licenseState) {
            this.config = config;
            this.validationResult = validationResult;
            this.licenseState = licenseState;
        }

        @Override
        public UserDeactivatorConfiguration getConfig() {
            return config;
        }

        @Override
        public SelectionLists getSelectionLists() {
            // A new SelectionLists is built on each call, and its field initializers query the
            // license handler and platform while it is constructed.
            return new SelectionLists();
        }

        @Override
        public LicenseStatus getLicenseState() {
            return licenseState;
        }

        /**
         * Initial state of the frontend's tabs, modals and selections.
         */
        @Override
        public Object getFrontendState() {
            // A fresh map is built on each call. The three user-browser tabs get the same default
            // filter and empty selection through initTab.
            Map<String, Object> state = new HashMap<>();

            initTab(state, FRONTEND_STATE_KEY_USER_BROWSER_FILTER_QUERY, FRONTEND_STATE_KEY_USER_BROWSER_TABLE);
            initTab(state, FRONTEND_STATE_KEY_FAILED_LOGIN_ATTEMPTS_FILTER_QUERY, FRONTEND_STATE_KEY_FAILED_LOGIN_ATTEMPTS_TABLE);
            initTab(state, FRONTEND_STATE_KEY_LICENSE_OPTIMIZER_WIZARD_BROWSER_FILTER_QUERY, FRONTEND_STATE_KEY_LICENSE_OPTIMIZER_WIZARD_BROWSER_TABLE);
            state.put(FRONTEND_STATE_KEY_DIAGNOSTIC_TAB, new HashMap<String, Object>());

            // The bulk operations modal starts hidden, in DEACTIVATE mode, with no groups
            // selected.
            Map<String, Object> bulkOperationsModalMap = new HashMap<>();
            bulkOperationsModalMap.put("visible", false);
            bulkOperationsModalMap.put("mode", AbstractUpdateUsersJob.Action.DEACTIVATE);
            bulkOperationsModalMap.put("groups", Collections.emptyList());
            state.put(FRONTEND_STATE_KEY_BULK_OPERATIONS_MODAL, bulkOperationsModalMap);

            state.put(FRONTEND_STATE_KEY_CONFIRM_USER_OPERATION_MODAL, new HashMap<>());
            // License optimizer support is offered only on Jira or Confluence.
            state.put(FRONTEND_STATE_KEY_LICENSE_OPTIMIZER_SUPPORT,
                    cp.mp.atlasCompatApiFactory.isJiraPlatform() || cp.mp.atlasCompatApiFactory.isConfluencePlatform());
            // The license buffer input is shown only when the license limits report Data Center.
            state.put(FRONTEND_STATE_KEY_LICENSE_OPTIMIZER_SHOW_LICENSE_BUFFER, cp.ip.licenseLimits.isDataCenter());

            // The "Any" entry comes first and carries the same -4 that initTab uses as the default
            // directoryId, so the default filter selects it.
            List<LabelValue<Long>> directories = new ArrayList<>();
            // -4 stands for any directory
            directories.add(new LabelValue(COMMON_VALUE_DESCRIPTION_ANY, -4L));
            cp.mp.directoryAdapter.getDirectories().forEach(d -> directories.add(new LabelValue<>(d.getName(), d.getId())));
            state.put(FRONTEND_STATE_KEY_DIRECTORIES, directories);

            // The lower-cased enum constant name of the host product is passed to the savings
            // calculation.
            String hostProduct = cp.ip.platformSpecifics.getHostProduct().name().toLowerCase();
            state.put(FRONTEND_STATE_KEY_CLOUD_MIGRATION, cloudMigrationService.calculateSavingsData(hostProduct));

            return state;
        }

        /**
         * Builds new maps on each call, so the tabs never share a mutable map. Defaults: no
         * activity period, no group filters, "none-any" application access, 25 rows matching
         * getDefaultLimit, and directory -4 ("Any"). Only the result cache flag comes from the
         * loaded configuration.
         */
        private void initTab(Map<String, Object> container, String filterQueryKey, String tableKey) {
            Map<String, Object> filterQueryMap = new HashMap<>();
            filterQueryMap.put("lastActivityPeriod", "");
            filterQueryMap.put("inGroups", Collections.emptyList());
            filterQueryMap.put("notInGroups", Collections.emptyList());
            filterQueryMap.put("applicationAccess", Collections.singletonList("none-any"));
            filterQueryMap.put("limit", 25);
            filterQueryMap.put("contentPattern", "");
            filterQueryMap.put("activityStatus", "");
            filterQueryMap.put("directoryId", -4L);
            // Reads config, so the DTO must be built with a loaded configuration before the
            // frontend state is requested.
            filterQueryMap.put("resultCacheDisabled", config.getIsUserBrowserResultCacheDisabledByDefault());

            Map<String, Object> userBrowserTableSelectionMap = new HashMap<>();
            userBrowserTableSelectionMap.put("isSelectedAll", false);
            userBrowserTableSelectionMap.put("manualSelection", Collections.emptyList());

            Map<String, Object> tableMap = new HashMap<>();
            tableMap.put("selection", userBrowserTableSelectionMap);

            container.put(filterQueryKey, filterQueryMap);
            container.put(tableKey, tableMap);
        }

        @Override
        public ValidationResult getValidationResult() {
            return validationResult;
        }

        @SuppressWarnings("unused")
        public List<String> getDefaultApplicationAccess() {
            // Same "none-any" default as the applicationAccess filter in initTab; reached through
            // JSON serialization of this getter.
            return Collections.singletonList("none-any");
        }

        @SuppressWarnings("unused")
        public String getBeforeEmailTemplate() {
            // The template is read from the classpath each time this getter is called.
            return ClasspathUtil.readFromClasspath("/templates/emails/email_html_soon_to_be_deactivated.vm");
        }

        @SuppressWarnings("unused")
        public int getDefaultLimit() {
            // Matches the limit set in initTab and one entry of the users-per-page list.
            return 25;
        }
    }

    /**
     * Field initializers run in declaration order when the object is constructed, so all five
     * lists are computed once per instance and the getters only return them.
     */
    @JsonAutoDetect
    public class SelectionLists {
        private final List<LabelValue<String>> applicationKeys = prepareApplicationKeysList();
        private final List<LabelValue<String>> lastActivityPeriods = prepareLastActivityPeriodList();
        private final List<LabelValue<String>> extendedLastActivityPeriods = prepareExtendedLastActivityPeriodList();
        private final List<LabelValue<Integer>> usersPerPage = prepareUsersPerPageList();
        private final List<LabelValue<String>> optimizerDurations = prepareOptimizerDurationList();

        protected SelectionLists() {
        }

        public List<LabelValue<String>> getApplicationKeys() {
            return applicationKeys;
        }

        public List<LabelValue<String>> getLastActivityPeriods() {
            return lastActivityPeriods;
        }

        public List<LabelValue<String>> getExtendedLastActivityPeriods() {
            return extendedLastActivityPeriods;
        }

        public List<LabelValue<Integer>> getUsersPerPage() {
            return usersPerPage;
        }
        public List<LabelValue<String>> getOptimizerDurations() {
            return optimizerDurations;
        }

        /**
         * The three fixed entries come first, then licensed products sorted by key and labelled
         * with their display name. Keys whose license details are null are left out, and details
         * are fetched twice for each kept key. The capacity of size plus three covers every entry.
         */
        private List<LabelValue<String>> prepareApplicationKeysList() {
            final Set<String> productKeys = cp.sp.licenseHandler.getProductKeys();
            List<LabelValue<String>> applicationKeysList = new ArrayList<>(productKeys.size() + 3);

            applicationKeysList.add(new LabelValue<>(COMMON_VALUE_DESCRIPTION_ANY, "any", true));
            applicationKeysList.add(new LabelValue<>(COMMON_VALUE_DESCRIPTION_NONE, "none", true));
            applicationKeysList.add(new LabelValue<>(COMMON_VALUE_DESCRIPTION_NONE_OR_ANY, "none-any", true));

            productKeys.stream().filter(key -> cp.sp.licenseHandler.getProductLicenseDetails(key) != null).sorted()
                    .map(key -> new LabelValue<String>(Objects.requireNonNull(cp.sp.licenseHandler.getProductLicenseDetails(key)).getProductDisplayName(), key, false))
                    .forEach(applicationKeysList::add);

            return applicationKeysList;
        }

        /**
         * @return the selectable last activity periods, in testing mode preceded by development periods.
         */
        private List<LabelValue<String>> prepareLastActivityPeriodList() {
            // In testing mode, development periods come first: 100 years marks them, and their
            // days count as minutes. P100Y is "more than 1 second" with zero minutes. Value 5
            // gives "P100Y5D", labelled "more than 5 minutes", which
            // getMillisecondsFromDevelopmentPeriod turns into 300000 ms.
            final List<LabelValue<String>> list = new ArrayList<>();

            if (UserDeactivatorAppProperties.isTestingMode()) {
                list.add(new LabelValue<String>("more than 1 second", Period.of(ReconfigureServiceImpl.PERIOD_SPECIAL_BASE_YEARS, 0, 0).toString()));
                IntStream.rangeClosed(1, 10)
                        .mapToObj(value -> new LabelValue<String>("more than " + value + (value > 1 ?
                        " minutes" : " minute"), Period.of(ReconfigureServiceImpl.PERIOD_SPECIAL_BASE_YEARS, 0, value).toString()
                        )).forEach(list::add);
            }
            // Regular entries are ISO-8601 period strings, such as "P1Y3M" for one year and three
            // months.
            list.add(new LabelValue<String>("more than 3 days", "P3D"));
            list.add(new LabelValue<String>("more than 7 days", "P7D"));
            list.add(new LabelValue<String>("more than 2 weeks", "P14D"));
            list.add(new LabelValue<String>("more than 3 weeks", "P21D"));
            list.add(new LabelValue<String>("more than 1 month", "P1M"));
            list.add(new LabelValue<String>("more than 2 months", "P2M"));
            list.add(new LabelValue<String>("more than 3 months", "P3M"));
            list.add(new LabelValue<String>("more than 4 months", "P4M"));
            list.add(new LabelValue<String>("more than 5 months", "P5M"));
            list.add(new LabelValue<String>("more than 6 months", "P6M"));
            list.add(new LabelValue<String>("more than 7 months", "P7M"));
            list.add(new LabelValue<String>("more than 8 months", "P8M"));
            list.add(new LabelValue<String>("more than 9 months", "P9M"));
            list.add(new LabelValue<String>("more than 10 months", "P10M"));
            list.add(new LabelValue<String>("more than 11 months", "P11M"));
            list.add(new LabelValue<String>("more than 1 year", "P1Y"));
            list.add(new LabelValue<String>("more than 1 year and 1 month", "P1Y1M"));
            list.add(new LabelValue<String>("more than 1 year and 2 months", "P1Y2M"));
            list.add(new LabelValue<String>("more than 1 year and 3 months", "P1Y3M"));
            list.add(new LabelValue<String>("more than 1 year and 4 months", "P1Y4M"));
            list.add(new LabelValue<String>("more than 1 year and 5 months", "P1Y5M"));
            list.add(new LabelValue<String>("more than 1 year and 6 months", "P1Y6M"));
            list.add(new LabelValue<String>("more than 1 year and 7 months", "P1Y7M"));
            list.add(new LabelValue<String>("more than 1 year and 8 months", "P1Y8M"));
            list.add(new LabelValue<String>("more than 1 year and 9 months", "P1Y9M"));
            list.add(new LabelValue<String>("more than 1 year and 10 months", "P1Y10M"));
            list.add(new LabelValue<String>("more than 1 year and 11 months", "P1Y11M"));
            list.add(new LabelValue<String>("more than 2 years", "P2Y"));

            return list;
        }

        /**
         * @return the last activity periods, preceded by the options for any, no and some activity.
         */
        private List<LabelValue<String>> prepareExtendedLastActivityPeriodList() {
            final List<LabelValue<String>> list = new ArrayList<>();

            // "" means no activity filter, "P-1D" selects users never active, and Period.ZERO
            // gives "P0D" for users who were active; the regular periods follow, including
            // development ones in testing mode.
            list.add(new LabelValue<String>("Any or no activity", ""));
            list.add(new LabelValue<String>("User was never active", "P-1D"));
            list.add(new LabelValue<String>("User was active", Period.ZERO.toString()));
            list.addAll(prepareLastActivityPeriodList());

            return list;
        }

        private List<LabelValue<Integer>> prepareUsersPerPageList() {
            // Testing mode adds page sizes 1 to 9 so paging can be tried with few users.
            return IntStream.of(UserDeactivatorAppProperties.isTestingMode() ?
                    new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 25, 50, 100} :
                    new int[]{10, 25, 50, 100}).mapToObj(value -> new LabelValue<Integer>(Integer.toString(value), value)).
                    collect(Collectors.toList());
        }

        /**
         * Each row holds start, end, step, seconds per unit and label template. Start and end are
         * multiplied by step, so {1, 5, 10} yields 10, 20, 30, 40 and 50 and {3, 5, 10} yields 30
         * to 50. A row with start equal to end yields a single entry.
         */
        private List<LabelValue<String>> prepareOptimizerDurationList() {
            final int indexStart = 0;
            final int indexEnd = 1;
            final int indexStep = 2;
            final int indexMultiplier = 3;
            final int indexTemplate = 4;

            final Object[][] dataSet;
            // Outside Confluence the list starts at 1 minute. Confluence in testing mode starts
            // with 1 minute and then jumps to 15; Confluence otherwise starts at 15 minutes.
            if (!cp.mp.atlasCompatApiFactory.isConfluencePlatform()) {
                dataSet = new Object[][] {
                        // 1..9 minutes, step 1
                        {1, 1, 1, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        {2, 9, 1, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        // 10..50 minutes, step 10
                        {1, 5, 10, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        // 1..24 hours, step 1
                        {1, 1, 1, TimeUnit.HOURS.toSeconds(1), MORE_THAN_X_HOURS},
                        {2, 24, 1, TimeUnit.HOURS.toSeconds(1), MORE_THAN_X_HOURS},
                        // 2..14 days, step 1
                        {2, 14, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        // 15..31 days, step 1
                        {15, 31, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        // 60, 90, 120, 150, 180 days
                        {60, 60, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {90, 90, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {120, 120, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {150, 150, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {180, 180, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS}};
            }
            else if (UserDeactivatorAppProperties.isTestingMode()) {
                dataSet = new Object[][] {
                        // 1 minute
                        {1, 1, 1, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        // 15, 20 and 25 minutes
                        {15, 15, 1, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        {20, 20, 1, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        {25, 25, 1, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        // 30..50 minutes, step 10
                        {3, 5, 10, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        // 1..24 hours, step 1
                        {1, 1, 1, TimeUnit.HOURS.toSeconds(1), MORE_THAN_X_HOURS},
                        {2, 24, 1, TimeUnit.HOURS.toSeconds(1), MORE_THAN_X_HOURS},
                        // 2..14 days, step 1
                        {2, 14, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        // 15..31 days, step 1
                        {15, 31, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        // 60, 90, 120, 150, 180 days
                        {60, 60, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {90, 90, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {120, 120, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {150, 150, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {180, 180, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS}};
            }
            else {
                dataSet = new Object[][] {
                        // 15, 20 and 25 minutes
                        {15, 15, 1, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        {20, 20, 1, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        {25, 25, 1, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        // 30..50 minutes, step 10
                        {3, 5, 10, TimeUnit.MINUTES.toSeconds(1), MORE_THAN_X_MINUTES},
                        // 1..24 hours, step 1
                        {1, 1, 1, TimeUnit.HOURS.toSeconds(1), MORE_THAN_X_HOURS},
                        {2, 24, 1, TimeUnit.HOURS.toSeconds(1), MORE_THAN_X_HOURS},
                        // 2..14 days, step 1
                        {2, 14, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        // 15..31 days, step 1
                        {15, 31, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        // 60, 90, 120, 150, 180 days
                        {60, 60, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {90, 90, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {120, 120, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {150, 150, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS},
                        {180, 180, 1, TimeUnit.DAYS.toSeconds(1), MORE_THAN_X_DAYS}};
            }

            final List<LabelValue<String>> list = new ArrayList<>();
            for (Object[] dataSetEntry : dataSet) {
                // The first three cells are boxed Integers. The multiplier is a boxed Long from
                // TimeUnit.toSeconds, and the templates are declared as Object so they fit the
                // rows, hence the String cast.
                int step = (int) dataSetEntry[indexStep];
                int start = (int) dataSetEntry[indexStart] * step;
                int end = (int) dataSetEntry[indexEnd] * step;
                long valueMultiplier = (long) dataSetEntry[indexMultiplier];
                String textTemplate = (String) dataSetEntry[indexTemplate];

                // int times long is computed as long. Values are ISO-8601 durations: 10 minutes
                // gives "PT10M", 2 days gives 172800 seconds or "PT48H", and 180 days gives
                // "PT4320H".
                for (int value = start; value <= end; value += step) {
                    list.add(new LabelValue<String>(
                            String.format(textTemplate, value),
                            Duration.ofSeconds(value * valueMultiplier).toString()
                    ));
                }
            }
            return list;
        }
    }

    /**
     * @param period to be evaluated
     * @return {@code true} if the period is a development period, marked by {@link #PERIOD_SPECIAL_BASE_YEARS} years.
     */
    static public boolean isDevelopmentPeriod(Period period){
        // Only the year count decides: P100Y5D is a development period, P2Y is not.
        return ReconfigureServiceImpl.PERIOD_SPECIAL_BASE_YEARS == period.getYears();
    }

    /**
     * @param period a development period, whose days count as minutes
     * @return the duration of the development period in milliseconds
     */
    static public long getMillisecondsFromDevelopmentPeriod(Period period){
        // Only the day count is used; years and months are ignored, so P100Y5D gives 5 minutes, or
        // 300000 ms.
        return TimeUnit.MINUTES.toMillis(period.getDays());
    }

    @Override
    public Map<String, Object> getSupportInformation(HttpServletRequest httpServletRequest, UserProfile userProfile,
                                                     String uiPath, Map<String, Object> supportInformation, List<String> trackerIds) throws ConfigurationLoadFailedException {
        // A null map is replaced by a new one; otherwise the caller's map is filled and returned.
        if (supportInformation == null) {
            supportInformation = new HashMap<>();
        }
        // A ConfigurationLoadFailedException from getConfiguration propagates; only a null
        // configuration is replaced by the text entry.
        final UserDeactivatorConfiguration userDeactivatorConfiguration = getConfiguration(httpServletRequest, userProfile, "");
        if (userDeactivatorConfiguration != null) {
            supportInformation.put("userDeactivatorConfiguration", userDeactivatorConfiguration);
        } else {
            supportInformation.put("userDeactivatorConfiguration", "Could not be retrieved, this hints to a bigger problem");
        }
        return supportInformation;
    }

    @Override
    public String getPluginFamily() {
        // Fixed family name, independent of request and user.
        return "userDeactivator";
    }
}
