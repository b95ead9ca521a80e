/*
 * Answers the Confluence user search itself when the request is a GET from a logged-in user, the
 * "conf" configuration entry is active and the referrer is allowed. It reads the query and result
 * limit, asks ConfluenceUdUtil for matching usernames under the configured directory options, and
 * turns them into profiles through the component provider's user manager. It then converts the
 * profiles to JSON and writes the response directly. Returning false ends the filter chain; every
 * early return of true lets the request continue to the normal search unchanged.
 */
package de.priritor.userdeactivator.servlet.filter.confluence;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.servlet.filter.AbstractSingleExecutionFilter;
import de.priritor.userdeactivator.servlet.filter.confluence.user.ConfluenceUserJsonUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Servlet filter that modifies the Confluence user search.
 * 
 * The new user search is only executed for a logged in user while the LO configuration for Confluence is active. If
 * the request comes from an allowed referrer, the user search (which is executed with every keyup event during the
 * search in the Confluence user box) is overridden.
 * </p>
 */
@ConfluenceComponent()
@UnrestrictedAccess
public class ConfluenceShowUnlicensedUsersFilter extends AbstractSingleExecutionFilter {

    /**
     * Limit parameter name sent by Confluence's own user box.
     */
    private static final String ATLASSIAN_MAX_RESULTS_PARAMETER = "max-results";

    /**
     * Limit parameter name used by third party apps, read only when the Confluence one is absent.
     */
    private static final String THIRD_PARTY_APP_MAX_RESULTS_PARAMETER = "maxResults";

    /**
     * Result count used when neither limit parameter is present, and passed as the default
     * argument when one is parsed.
     */
    private static final int ATLASSIAN_DEFAULT_MAX_RESULTS = 10;

    private final ConfluenceUdUtil confluenceUdUtil;

    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    private static final Logger log = LoggerFactory.getLogger(ConfluenceShowUnlicensedUsersFilter.class);

    private final ConfluenceUserJsonUtil confluenceUserJsonUtil;

    private final ComponentProvider cp;

    private final UserManager userManager;

    private final boolean isConfluence;

    public ConfluenceShowUnlicensedUsersFilter(final ConfluenceUdUtil confluenceUdUtil,
            UserManager userManager, final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService, final ConfluenceUserJsonUtil confluenceUserJsonUtil, final ComponentProvider cp) {
        super();
        this.confluenceUdUtil = confluenceUdUtil;
        this.confluenceUserJsonUtil = confluenceUserJsonUtil;
        this.cp = cp;
        this.userManager = userManager;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
        // The platform check is evaluated once at construction, so each request only reads this
        // flag.
        this.isConfluence = cp.mp.atlasCompatApiFactory.isConfluencePlatform();
    }

    /**
     * Override the Atlassian provided user search.
     * 
     * Execute the filter for a logged in user on an HTTP GET request while the LO configuration for Confluence is
     * active. The user search is answered with a filtered user list and the filter chain is stopped.
     */
    @Override
    protected boolean process(final AtomicReference<HttpServletRequest> reqRef, final HttpServletResponse res)
            throws IOException {
        final HttpServletRequest req = reqRef.get();

        final UserProfile userProfile = userManager.getRemoteUser(req);

        // Anonymous requests or profiles without key or name are not intercepted.
        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            log.debug("userProfile or one of its properties is null");
            return true;
        }

        if (!isConfluence || !"GET".equalsIgnoreCase(req.getMethod())) {
            log.debug("Not Confluence or not HTTP GET");
            return true;
        }

        // Checking for the "conf" key first guards the later get("conf") calls that read the
        // search options.
        if (!this.licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf")
                || !this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isActive()) {
            log.debug("LO config does not contain key '{}' or is inactive", "conf");
            return true;
        }
        // A true result means the referrer is not in ALLOWED_REFERRERS, so the default search
        // answers instead.
        if (confluenceUdUtil.isBlockedReferrer(req, ConfluenceUdUtil.ALLOWED_REFERRERS)) {
            log.debug("Referrer is not allowed, won't create a custom search response");
            return true;
        }
        final String queryString = req.getParameter("query");

        // Without a query parameter there is nothing to search, so the request passes through.
        if (queryString == null) {
            log.debug("Query/ search parameter is null");
            return true;
        }

        // the Atlassian max-results parameter takes precedence over the third party app maxResults parameter
        int maxResults = ATLASSIAN_DEFAULT_MAX_RESULTS;
        // Example: with only maxResults=25 this branch reads 25; with max-results=5 and
        // maxResults=25 this branch is skipped and the next one sets 5.
        if (req.getParameter(ATLASSIAN_MAX_RESULTS_PARAMETER) == null
                && req.getParameter(THIRD_PARTY_APP_MAX_RESULTS_PARAMETER) != null) {
            maxResults = confluenceUdUtil.getMaxResultsValue(req, THIRD_PARTY_APP_MAX_RESULTS_PARAMETER,
                    ATLASSIAN_DEFAULT_MAX_RESULTS);
        }
        if (req.getParameter(ATLASSIAN_MAX_RESULTS_PARAMETER) != null) {
            maxResults = confluenceUdUtil.getMaxResultsValue(req, ATLASSIAN_MAX_RESULTS_PARAMETER,
                    ATLASSIAN_DEFAULT_MAX_RESULTS);
        }
        // All three directory options come from the same configuration entry and go unchanged to
        // getUsernames, which is called with offset 0 and the chosen maxResults.
        final boolean isOptimisedUserSearchForAnyDirectoryEnabled = this.licenseOptimizerConfigurationService.getRunningConfiguration()
                .get("conf").isOptimisedUserSearch();

        final Long searchOnlyInDirectoryId = this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf")
                .getSearchOnlyInDirectoryId();

        final boolean searchOnlyInDirectory = this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf")
                .searchOnlyInDirectory();

        /*
         * Search a filtered user list
         */
        final List<UserProfile> userProfiles = confluenceUdUtil
                .getUsernames(queryString, 0, maxResults, isOptimisedUserSearchForAnyDirectoryEnabled, searchOnlyInDirectoryId, searchOnlyInDirectory)
                .stream().map(cp.sp.userManager::getUserProfile).filter(Objects::nonNull).collect(Collectors.toList());

        JSONArray userSearchResultArray;

        try {
            // Usernames with no resolvable profile were dropped before this call, so the array can
            // be shorter than the username list. Any conversion exception is logged and the
            // request falls back to the default search.
            userSearchResultArray = confluenceUserJsonUtil.convertUsersToJsonArray(userProfiles);
        } catch (final Exception e) {
            log.error("Could not convert search result to JSON", e);
            return true;
        }

        final JSONObject restResponse = new JSONObject();
        // The body has the keys "result", "totalSize" and "group"; totalSize is just the number of
        // returned users, and group is always an empty array.
        restResponse.put("result", userSearchResultArray);
        restResponse.put("totalSize", userSearchResultArray.length());
        restResponse.put("group", new JSONArray());

        // Status and headers are set before the body is written, and the body is the JSON text as
        // UTF-8 bytes.
        confluenceUdUtil.prepareStatusAndHeaders(res);
        res.getOutputStream().write(restResponse.toString().getBytes(StandardCharsets.UTF_8));

        // end filter chain execution here
        return false;
    }

}
