package de.priritor.userdeactivator.servlet.filter.confluence;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.helper.ConfluenceGroupHelper;
import de.priritor.userdeactivator.rest.ui.helper.LicenseOptimizerProcessor;
import de.priritor.userdeactivator.servlet.filter.AbstractSingleExecutionFilter;
import de.priritor.userdeactivator.servlet.filter.confluence.user.ConfluenceUserJsonUtil;

import jakarta.inject.Inject;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter answers the "people who can view this page" user search. Matching users of optimized groups are
 * temporarily added to the access group, then the users with VIEW permission on the page are returned as JSON.
 */
@ConfluenceComponent
@UnrestrictedAccess
public class ConfluencePeopleWhoCanViewThisPageFilter extends AbstractSingleExecutionFilter {

    private static final String FILTER_QUERY_PARAM_NAME = "filter";
    private static final String PAGE_ID_QUERY_PARAM_NAME = "pageId";
    private static final String GROUPS_PROCESSED_PARAM_NAME = "groupsProcessed";
    static final String RESULT_FIELD_NAME = "owners";
    static final String TOTAL_SIZE_FIELD_NAME = "totalOwners";
    /**
     * Bounds both the users searched and the temporary access grants per request.
     */
    private static final int MAX_USERS_TO_PROCESS = 10; // maximum number of users processed per search
    private static final String HELP_LINK_FIELD_NAME = "helpLink";

    // Fallback help link for Confluence - can be overridden via system property
    private static final String HELP_LINK_FALLBACK_URL = System.getProperty(
            "userdeactivator.default.people-who-can-view-this-page.url",
            "https://docs.atlassian.com/confluence/docs-95/Check+who+can+view+a+page");

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long PEOPLE_WHO_CAN_VIEW_TEMPORARY_LICENSE_DURATION = 5 * 60 * 1000L; // 5 minutes - duration for temporary license in ms

    private final boolean isConfluence;
    private final ComponentProvider cp;
    private final ConfluenceUdUtil confluenceUdUtil;
    private final ConfluenceUserJsonUtil confluenceUserJsonUtil;
    private final UserManager userManager;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final UserAccessor userAccessor;
    private final ConfluenceGroupHelper confluenceGroupHelper;
    private final LicenseOptimizerProcessor licenseOptimizerProcessor;

    private static final Logger log = LoggerFactory.getLogger(ConfluencePeopleWhoCanViewThisPageFilter.class);

    @Inject
    public ConfluencePeopleWhoCanViewThisPageFilter(ComponentProvider cp,
                                                    ConfluenceUdUtil confluenceUdUtil,
                                                    ConfluenceUserJsonUtil confluenceUserJsonUtil,
                                                    UserManager userManager,
                                                    LicenseOptimizerConfigurationService licenseOptimizerConfigurationService,
                                                    @ConfluenceImport PageManager pageManager,
                                                    @ConfluenceImport PermissionManager permissionManager,
                                                    @ConfluenceImport UserAccessor userAccessor,
                                                    ConfluenceGroupHelper confluenceGroupHelper,
                                                    LicenseOptimizerProcessor licenseOptimizerProcessor) {
        this.cp = cp;
        this.isConfluence = cp.mp.atlasCompatApiFactory.isConfluencePlatform();
        this.confluenceUdUtil = confluenceUdUtil;
        this.confluenceUserJsonUtil = confluenceUserJsonUtil;
        this.userManager = userManager;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.userAccessor = userAccessor;
        this.confluenceGroupHelper = confluenceGroupHelper;
        this.licenseOptimizerProcessor = licenseOptimizerProcessor;
    }


    /**
     * This method handles the people who can view this page user search.
     *
     * @param reqRef Reference to the HTTP request object.
     * @param res    The HTTP response object.
     * @return true if the request should continue to the next filter in the chain, false otherwise.
     * @throws IOException If an I/O error occurs.
     */
    @Override
    protected boolean process(AtomicReference<HttpServletRequest> reqRef, HttpServletResponse res) throws IOException {
        HttpServletRequest req = reqRef.get();

        UserProfile userProfile = userManager.getRemoteUser(req);
        // Anonymous requests fall through to the regular handler.
        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            log.debug("userProfile or one of its properties is null");
            return true;
        }


        // Only GET on Confluence is answered here; true hands the request to the next filter.
        if (!isConfluence || !"GET".equalsIgnoreCase(req.getMethod())) {
            log.debug("Not Confluence or not HTTP GET");
            return true;
        }

        if (!licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf") || !licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isActive()) {
            log.debug("LO config does not contain key '{}' or is inactive", "conf");
            return true;
        }

        String filterParam = req.getParameter(FILTER_QUERY_PARAM_NAME);

        // ensure that the filter parameter is not null and not empty
        if (filterParam != null) {
            filterParam = filterParam.trim();
        }
        // A blank filter or a referrer outside ALLOWED_REFERRERS leaves the request to the regular
        // handler.
        if (filterParam == null || filterParam.isEmpty() || confluenceUdUtil.isBlockedReferrer(req, ConfluenceUdUtil.ALLOWED_REFERRERS)) {
            log.debug("Filter query parameter is null, empty, or referrer check failed");
            return true;
        }

        String pageIdParam = req.getParameter(PAGE_ID_QUERY_PARAM_NAME);
        if (pageIdParam != null) {
            pageIdParam = pageIdParam.trim();
        }
        if (pageIdParam == null || pageIdParam.isEmpty()) {
            log.debug("PageId parameter is null or empty");
            return true;
        }

        // Parse pageId as long
        long pageId;
        try {
            // A non-numeric pageId is logged and passed on rather than answered with an error.
            pageId = Long.parseLong(pageIdParam);
        } catch (NumberFormatException e) {
            log.error("Invalid page ID format: {}", pageIdParam);
            return true;
        }

        // Get the page by ID
        ContentEntityObject page = pageManager.getById(pageId);
        if (page == null) {
            log.warn("Page not found for ID: {}", pageId);
            return true;
        }

        ConfluenceUser requestingUser = userAccessor.getUserByName(userProfile.getUsername());
        if (requestingUser == null || !permissionManager.hasPermission(requestingUser, Permission.VIEW, page)) {
            log.debug("Requesting user cannot view page ID {}", pageId);
            return true;
        }

        log.debug("Found page with ID {}", pageId);

        JSONArray userSearchResultArray = new JSONArray();
        // Without Confluence access no search runs and an empty owners list is returned, not the
        // regular response.
        if (confluenceUdUtil.hasConfluenceAccess(false)) {// users are only searched when Confluence access is given
            long startUserSearch = System.currentTimeMillis();

            boolean isOptimisedUserSearchForAnyDirectoryEnabled = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isOptimisedUserSearch();

            Long searchOnlyInDirectoryId = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").getSearchOnlyInDirectoryId();
            boolean searchOnlyInDirectory = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").searchOnlyInDirectory();

            // Get users matching the filter
            List<UserProfile> userProfiles = confluenceUdUtil.getUsernames(filterParam,
                            0,
                            MAX_USERS_TO_PROCESS,
                            isOptimisedUserSearchForAnyDirectoryEnabled,
                            searchOnlyInDirectoryId,
                            searchOnlyInDirectory)
                    .stream()
                    .map(cp.sp.userManager::getUserProfile)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            List<String> optimizedGroups = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").getOptimizedUsersGroups();
            String accessGroup = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").getAccessGroup();
            int licenseBuffer = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").getLicenseBuffer();
            boolean queryAvailableLicensesEveryMinuteOnly = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isQueryAvailableLicensesEveryMinuteOnly();

            // Check if we have already processed groups (to prevent infinite redirect)
            String groupsProcessedParam = req.getParameter(GROUPS_PROCESSED_PARAM_NAME);
            if (groupsProcessedParam != null) {
                groupsProcessedParam = groupsProcessedParam.trim();
            }
            // Only the exact value "true", after trimming, counts; any other value processes
            // groups again.
            boolean groupsAlreadyProcessed = "true".equals(groupsProcessedParam);

            boolean anyUsersAddedToGroup = false;
            if (!groupsAlreadyProcessed) {
                // userProfiles holds at most MAX_USERS_TO_PROCESS entries, which caps how many
                // temporary licences one search can hand out.
                for (UserProfile profile : userProfiles) { // at most MAX_USERS_TO_PROCESS users
                    // Check if user is in an optimized group - only proceed if they are
                    boolean isInOptimizedGroup = confluenceGroupHelper.isUserInOneOfGroups(profile.getUserKey(), optimizedGroups);

                    if (isInOptimizedGroup) {
                        // Check if user is already in access group
                        boolean isInAccessGroup = confluenceGroupHelper.isUserInGroup(profile.getUserKey(), accessGroup);

                        if (!isInAccessGroup) {
                            // Check if we can add this user to the access group based on license buffer

                            if (licenseOptimizerProcessor.canAddToAccessGroup("conf", licenseBuffer, queryAvailableLicensesEveryMinuteOnly)) {
                                ConfluenceUser confluenceUser = userAccessor.getUserByName(profile.getUsername());
                                if (confluenceUser != null) {
                                    // Runs as an admin because the searching user may lack the
                                    // right to change group membership; the membership expires
                                    // after PEOPLE_WHO_CAN_VIEW_TEMPORARY_LICENSE_DURATION.
                                    confluenceGroupHelper.executeActionAsAdminUser(() -> confluenceUdUtil.addConfluenceUserToAccessGroupTemporarily(confluenceUser, accessGroup, PEOPLE_WHO_CAN_VIEW_TEMPORARY_LICENSE_DURATION));
                                    anyUsersAddedToGroup = true;
                                }
                            } else {
                                log.warn("Cannot add user {} to access group - license buffer limit reached", profile.getUsername());
                            }
                        }
                    }
                }

                // If we added users to groups, force a real redirect to refresh permission calculation
                if (anyUsersAddedToGroup) {
                    // The redirect makes a fresh request so the permission check below sees the
                    // new access group memberships; groupsProcessed=true keeps the next request
                    // from adding users and redirecting again.
                    try {
                        // Build the redirect URL properly with query parameter
                        String searchEndpointPath = req.getRequestURL().toString();
                        HttpUrl currentUrl = HttpUrl.parse(searchEndpointPath);
                        if (currentUrl == null) {
                            log.error("Failed to parse current URL: {}", req.getRequestURL());
                            return true; // Continue processing without redirect
                        }

                        HttpUrl.Builder urlBuilder = currentUrl.newBuilder()
                                .addQueryParameter(FILTER_QUERY_PARAM_NAME, filterParam)
                                .addQueryParameter(PAGE_ID_QUERY_PARAM_NAME, pageIdParam)
                                .addQueryParameter(GROUPS_PROCESSED_PARAM_NAME, "true");

                        // Preserve other query parameters from the original request
                        String queryString = req.getQueryString();
                        if (queryString != null) {
                            // Splitting the raw query string by hand: "a=b=c" keeps "b=c" as the
                            // value because of the limit 2, and "flag" with no "=" gets an empty
                            // value.
                            String[] params = queryString.split("&");
                            for (String param : params) {
                                if (!param.isEmpty()) {
                                    String[] keyValue = param.split("=", 2);
                                    String key = keyValue[0];
                                    // Skip parameters we're already adding
                                    if (!key.equals(FILTER_QUERY_PARAM_NAME) && !key.equals(PAGE_ID_QUERY_PARAM_NAME) && !key.equals(GROUPS_PROCESSED_PARAM_NAME)) {
                                        String value = keyValue.length > 1 ? keyValue[1] : "";
                                        // Values are decoded here because addQueryParameter
                                        // encodes them again; without this, "%20" would become
                                        // "%2520".
                                        value = decodeParameterValue(value); // Decode URL-encoded values
                                        urlBuilder.addQueryParameter(key, value);
                                    }
                                }
                            }
                        }

                        HttpUrl redirectUrl = urlBuilder.build();
                        String finalRedirectUrl = redirectUrl.toString();

                        // Validate redirect URL
                        if (!isValidRedirectUrl(finalRedirectUrl, req)) {
                            log.error("Invalid redirect URL detected: {}", finalRedirectUrl);
                            return true; // Continue processing without redirect
                        }

                        log.debug("Redirecting after adding users to groups. Redirect URL: {}", finalRedirectUrl);
                        res.sendRedirect(finalRedirectUrl);
                        // false stops the filter chain; the browser follows the redirect and the
                        // next pass lands in the permission check.
                        return false; // Stop processing, let redirect happen
                    } catch (Exception e) {
                        log.error("Failed to build redirect URL", e);
                        return true;
                    }
                }
            }

            // Filter users who can view the page using permission manager
            // Effectively final copy of the page ID for use in the lambda
            final Long finalPageId = pageId;
            // Only users with VIEW permission on the page, ignoring exemptions, remain in the
            // result; users unknown to UserAccessor are dropped.
            List<UserProfile> usersWithPermission = userProfiles.stream()
                    .filter(profile -> {
                        ConfluenceUser confluenceUser = userAccessor.getUserByName(profile.getUsername());
                        if (confluenceUser == null) {
                            log.debug("Could not find ConfluenceUser for username: {}", profile.getUsername());
                            return false;
                        }
                        boolean hasPermission = permissionManager.hasPermissionNoExemptions(confluenceUser, Permission.VIEW, page);
                        if (!hasPermission) {
                            log.debug("User {} does not have VIEW permission for page ID {}", profile.getUsername(), finalPageId);
                        } else {
                            log.debug("User {} has VIEW permission for page ID {}", profile.getUsername(), finalPageId);
                        }
                        return hasPermission;
                    })
                    .collect(Collectors.toList());

            // Convert users with permission to JSON array
            try {
                // On a conversion failure the array stays empty and an empty result with
                // totalOwners 0 is still sent.
                userSearchResultArray = confluenceUserJsonUtil.convertUsersToJsonArray(usersWithPermission, false, true);
            } catch (Exception e) {
                log.error("Could not convert search result to JSON", e);
            }

            long endUserSearch = System.currentTimeMillis();
            log.debug("ConfluencePeopleWhoCanViewThisPageFilter User Search Duration: {} milliseconds", (endUserSearch - startUserSearch));
        }

        JSONObject restResponse = new JSONObject();
        // totalOwners is the length of this page of results, never more than MAX_USERS_TO_PROCESS,
        // not the total number of matching users.
        restResponse.put(TOTAL_SIZE_FIELD_NAME, userSearchResultArray.length());
        restResponse.put(RESULT_FIELD_NAME, userSearchResultArray);
        restResponse.put(HELP_LINK_FIELD_NAME, getConfluenceHelpLink());


        // Send response
        confluenceUdUtil.prepareStatusAndHeaders(res);

        // The stream is closed after writing, so nothing later can add to the response.
        try (ServletOutputStream outputStream = res.getOutputStream()) {
            outputStream.write(restResponse.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IOException("Error writing filter response for people who can view this page", e);
        }

        // The JSON response is complete; the regular handler must not run and write a second body.
        return false; // we have sent a response for the filter, we should not proceed with the normal processing
    }


    /**
     * Builds Confluence help link url with version specific documentation
     *
     * @return helpLink link url
     */
    private String getConfluenceHelpLink() {
        try {
            // Get Confluence version and extract major.minor
            String fullVersion = cp.mp.atlasCompatApiFactory.getPlatformApplicationVersion();
            // A null version throws here and the catch returns the fallback link.
            String[] versionParts = fullVersion.split("\\.");
            if (versionParts.length >= 2) {
                // Major and minor are joined without a dot, e.g. version "9.5.1" gives "95" and
                // the link path "docs-95".
                String majorMinor = versionParts[0] + versionParts[1];
                return "https://docs.atlassian.com/confluence/docs-" + majorMinor + "/Check+who+can+view+a+page";
            } else {
                // If version parsing fails, use fallback
                log.debug("Could not parse Confluence version: {}, using default", fullVersion);
                return HELP_LINK_FALLBACK_URL;
            }
        } catch (Exception e) {
            // If anything goes wrong, return fallback URL
            log.debug("Error building Confluence help link", e);
            return HELP_LINK_FALLBACK_URL;

        }
    }

    /**
     * Decodes URL-encoded parameter values
     *
     * @param value The URL-encoded value to decode
     * @return The decoded value
     */
    private String decodeParameterValue(String value) {
        try {
            // Decoding also turns "+" into a space, matching form encoding.
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            log.debug("Failed to decode parameter value: {}", value);
            // An invalid escape such as "%zz" makes URLDecoder throw; the raw value is then kept
            // as it was.
            return value; // Return original value if decoding fails
        }
    }

    /**
     * Validates that the redirect URL is safe and expected
     *
     * @param redirectUrl The URL to validate
     * @param request     The original request
     * @return true if the redirect URL is valid and safe
     */
    private boolean isValidRedirectUrl(String redirectUrl, HttpServletRequest request) {
        try {
            HttpUrl redirect = HttpUrl.parse(redirectUrl);
            // The current request URL is the reference; a redirect built from it keeps the same
            // origin unless HttpUrl rewrites it.
            HttpUrl original = HttpUrl.parse(request.getRequestURL().toString());

            if (redirect == null || original == null) {
                log.error("Failed to parse URLs for validation");
                return false;
            }

            // Validate same host, port, and scheme
            return redirect.host().equals(original.host()) &&
                    redirect.port() == original.port() &&
                    redirect.scheme().equals(original.scheme());

        } catch (Exception e) {
            log.error("Error validating redirect URL", e);
            return false;
        }
    }

}
