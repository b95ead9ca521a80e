package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.sal.api.user.UserKey;

import de.priritor.atlasuser.impl.user.CrowdApiAtlasUserAdapter;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.platform.HostProduct;
import de.priritor.userdeactivator.platform.PlatformSpecifics;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.servlet.filter.userkeyextractor.AuthorizationHeaderUserKeyExtractor;
import de.priritor.userdeactivator.servlet.filter.userkeyextractor.DefaultAuthenticatorUserKeyExtractor;
import de.priritor.userdeactivator.servlet.filter.userkeyextractor.JiraAssigneeActionUserKeyExtractor;
import de.priritor.userdeactivator.servlet.filter.userkeyextractor.NewLoginFormUsernameUserKeyExtractor;
import de.priritor.userdeactivator.servlet.filter.userkeyextractor.OAuthImpersonationConsumerVerifier;
import de.priritor.userdeactivator.servlet.filter.userkeyextractor.OAuthImpersonationUserKeyExtractor;
import de.priritor.userdeactivator.servlet.filter.userkeyextractor.OsUsernameUserKeyExtractor;
import de.priritor.userdeactivator.servlet.filter.userkeyextractor.RestSessionEndpointUserKeyExtractor;
import de.priritor.userdeactivator.servlet.filter.userkeyextractor.SamlNameIdUserKeyExtractor;
import de.priritor.userdeactivator.servlet.filter.userkeyextractor.SamlResponseUserKeyExtractor;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.constraints.NotNull;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class LicenseOptimizerProcessor {

    private static final Logger log = LoggerFactory.getLogger(LicenseOptimizerProcessor.class);

    public static final int SERVER_LICENSE_BUFFER = 1;
    /**
     * Shared sentinel returned when nothing is processed: both key and value are null, so callers
     * must check getKey() for null rather than expect an empty set. The entry is mutable, so a
     * setValue on it would affect every later caller.
     */
    private static final Map.Entry<UserKey, Set<String>> EMPTY_ENTRY = new AbstractMap.SimpleEntry<>(null, null);

    public static final String CONFLUENCE_APP_KEY = "conf";

    public static final String JIRA_CORE_APP_KEY = "jira-core";

    public static final String JIRA_SOFTWARE_APP_KEY = "jira-software";

    public static final String JIRA_SERVICE_DESK_APP_KEY = "jira-servicedesk";

    private final ComponentProvider cp;
    private final CrowdApiAtlasUserAdapter crowdApiAtlasUserAdapter;
    private Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> licenseOptimizerConfigurations;

    private final boolean isDataCenter;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    /**
     * This is volatile because every request rewrites it in refreshLicenseOptimizerConfiguration.
     * Each process call reads it right after refreshing it.
     */
    private volatile boolean atLeastOneActive;

    private final PlatformSpecifics platformSpecifics;

    private final List<BiFunction<AtomicReference<HttpServletRequest>, AtomicBoolean, UserKey>> userKeyExtractors;

    @Inject
    public LicenseOptimizerProcessor(
            final ComponentProvider cp,
            final CrowdApiAtlasUserAdapter crowdApiAtlasUserAdapter,
            final LicenseOptimizerConfigurationService licenseOptimizerConfigService) {
        this.cp = cp;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigService;
        this.crowdApiAtlasUserAdapter = crowdApiAtlasUserAdapter;
        this.licenseOptimizerConfigurations = Collections.emptyMap();
        // The deployment type is read once at construction and decides which license buffer
        // applies for the lifetime of this bean.
        this.isDataCenter = this.cp.ip.licenseLimits.isDataCenter();

        this.platformSpecifics = cp.ip.platformSpecifics;

        final List<BiFunction<AtomicReference<HttpServletRequest>, AtomicBoolean, UserKey>> extractors = new ArrayList<>();

        // Priority #1 - get the userkey from the jira assign dialog.
        //
        // Source - jira assignee parameter
        // Important - Jira specific.
        if (this.cp.mp.atlasCompatApiFactory.isJiraPlatform()) {
            extractors.add(new JiraAssigneeActionUserKeyExtractor(cp, licenseOptimizerConfigService));
        }

        // Priority #2 -get the userkey from over the http servlet header using the
        // system username header
        extractors.add(new OsUsernameUserKeyExtractor(this.cp.sp.userManager));

        // Priority #3 - get extract the userkey from an oauth request.
        //
        // Source - username parameter; check who is the current logged user/caller of
        // the api
        extractors.add(new OAuthImpersonationUserKeyExtractor(this.cp.sp.userManager, licenseOptimizerConfigService,
                new OAuthImpersonationConsumerVerifier()));

        // Prio 3b - get the userkey from over the http servlet new login dialog (Jira only)
        if (this.cp.mp.atlasCompatApiFactory.isJiraPlatform()) {
            extractors.add(new NewLoginFormUsernameUserKeyExtractor(this.cp.sp.userManager, this.cp.ip.groupHelper, licenseOptimizerConfigService));
        }

        // Priority #3 - get the userkey from over the http servlet defaultAuthenticator
        // session
        //
        // Source - defaultAuthenticator default auth http session(also used on rest
        // impersonation requests)
        //
        // Important - any impersonation requests with an incorrect http header have to
        // be covered above
        extractors.add(new DefaultAuthenticatorUserKeyExtractor(this.cp.sp.userManager));

        // Priority #4 - get the userkey from over the http servlet saml nameid value
        //
        // Source - NameID request parameter after success saml login
        extractors.add(new SamlNameIdUserKeyExtractor(this.cp.sp.userManager));
        // Priority #4b - get the userkey from over the http servlet saml response
        //
        // Source - SAMLResponse request parameter after success saml login
        extractors.add(new SamlResponseUserKeyExtractor(this.cp.sp.userManager));

        // Priority #5 - get the userkey from the authorization header
        //
        // Source - authorization header in the http request
        extractors.add(new AuthorizationHeaderUserKeyExtractor(this.cp.sp.userManager));

        // Priority #6 - get userkey from request parameters send along rest
        // session/search endpoint request (Jira only)
        //
        // Source - username request parameter; check who is the current logged user
        if (cp.mp.atlasCompatApiFactory.isJiraPlatform()) {
            extractors.add(new RestSessionEndpointUserKeyExtractor(this.cp.sp.userManager));
        }

        // The order built above is the lookup priority used by process(reqRef, ...). Jira-only
        // extractors are inserted at their place only on Jira, so the relative order of the shared
        // extractors stays the same on every platform.
        this.userKeyExtractors = Collections.unmodifiableList(extractors);
    }

    /**
     * This will process the UserKey - meaning if licences left will be added to the configured user group.
     *
     * @param userKey the submitted user
     * @return a set of group names where the user was added (empty set if no group was added, no license issue)
     */

    public Set<String> process(@NotNull final UserKey userKey) {
        return process(userKey, false);
    }

    /**
     * When forceOptimize is true, the membership and license checks are skipped for every active
     * application. The user is then added to each active access group.
     */
    public Set<String> process(@NotNull final UserKey userKey, boolean forceOptimize) {
        // The configuration is reloaded on every call, so a change to the running configuration
        // takes effect on the next request. When the configuration is null or no application is
        // active, this returns an empty set and never touches any group.
        refreshLicenseOptimizerConfiguration();
        if (!this.atLeastOneActive) {
            log.debug("License Optimizer is not processing because there is no active application configuration.");
            return Collections.emptySet();
        }

        // Go ahead and process.  This will attempt to add the user to one or more Optimized Users groups.
        return processStep2(userKey, forceOptimize);
    }


    public Map.Entry<UserKey, Set<String>> process(
            final AtomicReference<HttpServletRequest> reqRef,
            final AtomicBoolean redirectNeededFlag,
            final HttpServletResponse httpServletResponse) {
        refreshLicenseOptimizerConfiguration();
        if (!this.atLeastOneActive) {
            return LicenseOptimizerProcessor.EMPTY_ENTRY;
        }

        log.trace("Attempting to extract user key from the request");

        // Extractors run in list order and the first non-null key wins, so later extractors are
        // not applied once one succeeds. Each extractor may swap the request in reqRef or set
        // redirectNeededFlag, and those effects are seen by the extractors after it.
        UserKey userKey = this.userKeyExtractors.stream() //
                .map(extractor -> extractor.apply(reqRef, redirectNeededFlag)) //
                .filter(Objects::nonNull) //
                .findFirst() //
                .orElse(null);

        // extract username from session remember me cookie (Jira and Confluence only)
        if (userKey == null) {
            // The remember-me cookie is the last fallback, and only on Jira and Confluence. On
            // other platforms a user with no extracted key gets EMPTY_ENTRY from the check below.
            if (this.cp.mp.atlasCompatApiFactory.isJiraPlatform() || cp.mp.atlasCompatApiFactory.isConfluencePlatform()) {
                log.trace("Trying to get userkey from rememberme cookie {}", reqRef.get().getRequestURI() );

                userKey = platformSpecifics.getUserKeyFromRememberMeCookie(reqRef.get(),httpServletResponse);
                if (userKey == null) {
                    log.trace("Could not extract userkey from rememberme cookie {}", reqRef.get().getRequestURI() );
                    return LicenseOptimizerProcessor.EMPTY_ENTRY;
                } else {
                    log.trace("Found userkey {} in rememberme cookie", userKey.getStringValue());
                }
            }
            if (userKey == null) {
                return LicenseOptimizerProcessor.EMPTY_ENTRY;
            }
        }
        // The request path never forces optimization, and the entry pairs the resolved user with
        // the groups that were actually added.
        return new AbstractMap.SimpleEntry<>(userKey, processStep2(userKey, false));
    }


    /**
     * Adds the user to the access group of each active configured application where required.
     */
    private Set<String> processStep2(final UserKey userKey, final boolean forceOptimize) {
        // Only the four known application keys are copied from the running configuration, and any
        // other key in it is ignored. Each application is processed independently, so one request
        // can add the user to several access groups.
        final Map<String, ApplicationConfigurationValues> configurationValues = new HashMap<>();
        if ( this.licenseOptimizerConfigurationService.getRunningConfiguration().containsKey(CONFLUENCE_APP_KEY)) {
            configurationValues.put(
                    CONFLUENCE_APP_KEY,
                    new ApplicationConfigurationValues(
                            licenseOptimizerConfigurationService.getRunningConfiguration().get(CONFLUENCE_APP_KEY))
            );
        }
        if (licenseOptimizerConfigurationService.getRunningConfiguration().containsKey(JIRA_CORE_APP_KEY)) {
            configurationValues.put(
                    JIRA_CORE_APP_KEY,
                    new ApplicationConfigurationValues(
                            licenseOptimizerConfigurationService.getRunningConfiguration().get(JIRA_CORE_APP_KEY))
            );
        }
        if (licenseOptimizerConfigurationService.getRunningConfiguration().containsKey(JIRA_SERVICE_DESK_APP_KEY)) {
            configurationValues.put(
                    JIRA_SERVICE_DESK_APP_KEY,
                    new ApplicationConfigurationValues(
                            licenseOptimizerConfigurationService.getRunningConfiguration().get(JIRA_SERVICE_DESK_APP_KEY))
            );
        }
        if (licenseOptimizerConfigurationService.getRunningConfiguration().containsKey(JIRA_SOFTWARE_APP_KEY)) {
            configurationValues.put(
                    JIRA_SOFTWARE_APP_KEY,
                    new ApplicationConfigurationValues(
                            licenseOptimizerConfigurationService.getRunningConfiguration().get(JIRA_SOFTWARE_APP_KEY))
            );
        }
        // Process each configured application.
        final Set<String> addedGroups = new HashSet<>();
        configurationValues.forEach((application, applicationConfigurationValues) -> {
            // Skip processing if the license optimizer is not active for this application configuration.
            if (!applicationConfigurationValues.active) {
                return;
            }

            // Add the user to the access group if required.
            final String addedGroup = addUserToLicenseAccessGroupIfRequired(userKey, forceOptimize, application, applicationConfigurationValues);

            // The extra check happens only after a fresh add. If it removes the user again, the
            // group is left out of the returned set, so callers see only the additions that stuck.
            boolean removedFromGroup = false;
            // only if a additional check is configured
            if (applicationConfigurationValues.performAdditionalCheck) {
                // check only if user was added to group new
                if (addedGroup != null) {
                    removedFromGroup = removeFromGroupWhenNeeded(userKey, application, applicationConfigurationValues);
                }
            }

            // Keep track of the group that the user was added to.
            if (addedGroup != null && !removedFromGroup) {
                addedGroups.add(addedGroup);
            }
        });

        return addedGroups;
    }

    private String addUserToLicenseAccessGroupIfRequired(@NotNull final UserKey userKey, final boolean forceOptimize, final String application, final ApplicationConfigurationValues appConfigurationValues) {
        // Add the user to this group when the following is true:
        //
        // <1> Optimization is forced.
        //
        //     or
        //
        // <2a> The user is a member of one of the optimized users groups.
        //
        //      and
        //
        // <2b> user is not already member in the access group.
        //
        //      and
        //
        // <2c> There are more licenses left than the license buffer.
        //

        final boolean condition =
                // <1>
                forceOptimize ||
                        // <2a>
                        // Groups are required.
                        (
                                appConfigurationValues.optimizedGroups != null && !appConfigurationValues.optimizedGroups.isEmpty() &&
                                        appConfigurationValues.accessGroup != null &&
                                        this.cp.ip.groupHelper.isUserInOneOfGroups(userKey, appConfigurationValues.optimizedGroups) &&
                                        // <2b>
                                        !this.cp.ip.groupHelper.isUserInGroup(userKey, appConfigurationValues.accessGroup) &&
                                        // <2c>
                                        this.canAddToAccessGroup(
                                                application,
                                                this.isDataCenter ? appConfigurationValues.licenseBuffer : LicenseOptimizerProcessor.SERVER_LICENSE_BUFFER,
                                                appConfigurationValues.queryAvailableLicensesEveryMinuteOnly
                                        )
                        );
        if (!condition) {
            log.trace("IGNORE User {}, not selected to be added to access/ license group {}.",
                    userKey,
                    appConfigurationValues.accessGroup);
            return null;
        }
        log.trace("PROCESS User {}, selected to be added to access/ license group {}.",
                userKey,
                appConfigurationValues.accessGroup);
        this.cp.ip.groupHelper.addToGroup(userKey, appConfigurationValues.accessGroup);
        return appConfigurationValues.accessGroup;
    }

    private boolean removeFromGroupWhenNeeded(UserKey userKey, String application,
                                              ApplicationConfigurationValues applicationConfigurationValues) {
        final boolean flag = needToRemoveFromAccessGroup(application,
                this.isDataCenter ? applicationConfigurationValues.licenseBuffer : LicenseOptimizerProcessor.SERVER_LICENSE_BUFFER, applicationConfigurationValues.queryAvailableLicensesEveryMinuteOnly);
        if (flag) {
            log.debug("User {} selected to be removed from optimized license group as there a no license seats left.", userKey);
            this.cp.ip.groupHelper.removeFromGroup(userKey, applicationConfigurationValues.accessGroup);
            return true;
        }
        return false;
    }


    /**
     * Check the current configuration to see if any configured application is active.
     */
    private void refreshLicenseOptimizerConfiguration() {

        // This field is reassigned on every call without locking, and only the configuration read
        // by this call is used for the active check below.
        licenseOptimizerConfigurations = licenseOptimizerConfigurationService.getRunningConfiguration();
        if (licenseOptimizerConfigurations == null) {
            this.atLeastOneActive = false;
            return;
        }
        this.atLeastOneActive = licenseOptimizerConfigurations.values().stream()
                .anyMatch(appConf -> appConf.isActive());

        if (licenseOptimizerConfigurations.containsKey(JIRA_SOFTWARE_APP_KEY)
                && licenseOptimizerConfigurations.get(JIRA_SOFTWARE_APP_KEY).isActive()) {
            log.trace("Jira Software LO inactivity period = {}", licenseOptimizerConfigurations.get(JIRA_SOFTWARE_APP_KEY).getOptimizeDuration());
        }

        if (licenseOptimizerConfigurations.containsKey(JIRA_CORE_APP_KEY)
                && licenseOptimizerConfigurations.get(JIRA_CORE_APP_KEY).isActive()) {
            log.trace("Jira Core LO inactivity period = {}", licenseOptimizerConfigurations.get(JIRA_CORE_APP_KEY).getOptimizeDuration());
        }

        if (licenseOptimizerConfigurations.containsKey(JIRA_SERVICE_DESK_APP_KEY)
                && licenseOptimizerConfigurations.get(JIRA_SERVICE_DESK_APP_KEY).isActive()) {
            log.trace("Jira Service Management LO inactivity period = {}", licenseOptimizerConfigurations.get(JIRA_SERVICE_DESK_APP_KEY).getOptimizeDuration());
        }

    }

    /**
     * Find the number of remaining licenses left.
     *
     * @param applicationKey                            The application key.
     * @param isQueryAvailableLicensesEveryMinuteOnly   Use the periodically queried value instead of a live query.
     * @return The number of remaining licenses left.
     */
    private int getRemainingLicenses(final String applicationKey, final boolean isQueryAvailableLicensesEveryMinuteOnly) {
        switch (applicationKey) {
            case CONFLUENCE_APP_KEY:
                // In every case, false means a live count through the Crowd adapter, and true
                // means the value stored by the configuration service.
                return !isQueryAvailableLicensesEveryMinuteOnly ? getAvailableLicensesViaAtlasUser(applicationKey) : this.licenseOptimizerConfigurationService.getRemainingLicensesConfluence();
            case JIRA_SERVICE_DESK_APP_KEY:
                return !isQueryAvailableLicensesEveryMinuteOnly ? getAvailableLicensesViaAtlasUser(applicationKey) : this.licenseOptimizerConfigurationService.getRemainingLicensesJiraServiceDesk();
            case JIRA_SOFTWARE_APP_KEY:
                return !isQueryAvailableLicensesEveryMinuteOnly ? getAvailableLicensesViaAtlasUser(applicationKey) : this.licenseOptimizerConfigurationService.getRemainingLicensesJiraSoftware();
            case JIRA_CORE_APP_KEY:
                return !isQueryAvailableLicensesEveryMinuteOnly ? getAvailableLicensesViaAtlasUser(applicationKey) : this.licenseOptimizerConfigurationService.getRemainingLicensesJiraCore();

            default:
                // Only the four known application keys are accepted. processStep2 only ever passes
                // one of those constants, so this can be reached only through the public
                // canAddToAccessGroup.
                throw new IllegalStateException("Unknown applicationKey: " + applicationKey);
        }
    }

    /**
     * Can the user be added to the access group? The applicationKey and product will determine how many licenses are left.
     *
     * @param applicationKey                           The application key.
     * @param licenseBuffer                            Number of licenses that must remain free.
     * @param isQueryAvailableLicensesEveryMinuteOnly  Use the periodically queried value instead of a live query.
     * @return True if the user can be added to the access group.
     */
    public boolean canAddToAccessGroup(final String applicationKey, final int licenseBuffer, boolean isQueryAvailableLicensesEveryMinuteOnly) {
        // The timing here is only for the debug log and does not affect the result.
        final long canAddToAccessGroupStart = System.nanoTime();
        boolean isCanAddToAccessGroup = false;
        int availableLicenses = getRemainingLicenses(applicationKey, isQueryAvailableLicensesEveryMinuteOnly);

        // -1 indicates an unlimited license.
        if (availableLicenses == -1 || availableLicenses > licenseBuffer) {
            isCanAddToAccessGroup = true;
        }

        final long canAddToAccessGroupEnd = System.nanoTime();
        log.debug("{} {} licenses available, buffer is {}. Check took {} nanoseconds.", availableLicenses, applicationKey, licenseBuffer, (canAddToAccessGroupEnd - canAddToAccessGroupStart));
        return isCanAddToAccessGroup;
    }

    private boolean needToRemoveFromAccessGroup(String applicationKey, int licenseBuffer, boolean isQueryAvailableLicensesEveryMinuteOnly) {
        final long needToRemoveFromAccessGroupStart = System.currentTimeMillis();
        int availableLicenses = getRemainingLicenses(applicationKey, isQueryAvailableLicensesEveryMinuteOnly);
        // -1 indicates an unlimited license.
        final boolean needToRemoveFromAccessGroup = availableLicenses != -1 && availableLicenses < licenseBuffer;
        final long needToRemoveFromAccessGroupEnd = System.currentTimeMillis();
        log.debug("needToRemoveFromAccessGroup for {} took {} milliseconds, availableLicenses: {}",
                applicationKey, needToRemoveFromAccessGroupEnd - needToRemoveFromAccessGroupStart, availableLicenses);

        return needToRemoveFromAccessGroup;
    }

    public int getAvailableLicensesViaAtlasUser(final String applicationKey) {
        // available jsm licenses for jira page
        if(this.cp.ip.platformSpecifics.getHostProduct().equals(HostProduct.JIRA) && applicationKey.equalsIgnoreCase(JIRA_SERVICE_DESK_APP_KEY)) {
            return crowdApiAtlasUserAdapter.getAvailableJSMUserLicenses();
        }
        // available jira-core user licenses for jira page
        else if(this.cp.ip.platformSpecifics.getHostProduct().equals(HostProduct.JIRA) && applicationKey.equalsIgnoreCase(JIRA_CORE_APP_KEY)) {
            return crowdApiAtlasUserAdapter.getAvailableJiraCoreUserLicenses();
        }
        //available jira software licenses for jira page
        else if(this.cp.ip.platformSpecifics.getHostProduct().equals(HostProduct.JIRA) && applicationKey.equalsIgnoreCase(JIRA_SOFTWARE_APP_KEY)) {
            return crowdApiAtlasUserAdapter.getAvailableJiraSoftwareUserLicenses();
        }
        // available confluence licenses for confluence page
        else if (this.cp.ip.platformSpecifics.getHostProduct().equals(HostProduct.CONFLUENCE)) {
            return crowdApiAtlasUserAdapter.getAvailableConfluenceUserLicenses();
        }
        // This covers a host/key pair that matches none of the branches above, such as a Jira key
        // on Confluence. A result of 0 is below any buffer of 1 or more, so canAddToAccessGroup
        // refuses the add.
        return 0;
    }

    /**
     * The values found within a LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration data object.
     */
    public static final class ApplicationConfigurationValues {


        public final boolean active;
        public final String accessGroup;

        public final String optimizedGroup;

        public final List<String> optimizedGroups;

        public final int licenseBuffer;

        public final boolean performAdditionalCheck;

        public final boolean queryAvailableLicensesEveryMinuteOnly;



        public final boolean addToOptimizedUsersGroupsOnLogin;

        /**
         * This copies the current values once per request, so one run of processStep2 works from a
         * single snapshot of each application's settings.
         */
        public ApplicationConfigurationValues(final LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration app) {

            this.active = app.isActive();
            this.accessGroup = app.getAccessGroup();
            this.optimizedGroup = app.getOptimizedUsersGroup();

            this.optimizedGroups = app.getOptimizedUsersGroups();

            this.licenseBuffer = app.getLicenseBuffer();
            this.performAdditionalCheck = app.isPerformAdditionalCheck();
            this.queryAvailableLicensesEveryMinuteOnly = app.isQueryAvailableLicensesEveryMinuteOnly();
            this.addToOptimizedUsersGroupsOnLogin = app.isAddToOptimizedUsersGroupsOnLogin();
        }
    }
}
