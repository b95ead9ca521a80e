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
 * Servlet filter that modifies the Confluence contributor search.
 * 
 * The new contributor search is only executed if the LO
 * configuration for Confluence is active.
 */
@ConfluenceComponent()
@UnrestrictedAccess
public class ConfluenceShowUnlicensedContributorsSearchFilter extends AbstractSingleExecutionFilter {

    private static final String ATLASSIAN_MAX_RESULTS_PARAMETER = "limit";

    private static final int ATLASSIAN_DEFAULT_MAX_RESULTS = 5;

    private final ConfluenceUdUtil confluenceUdUtil;

    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    private static final Logger log = LoggerFactory.getLogger(ConfluenceShowUnlicensedContributorsSearchFilter.class);

    private final ConfluenceUserJsonUtil confluenceUserJsonUtil;

    private final ComponentProvider cp;

    private final UserManager userManager;

    private final boolean isConfluence;

    public ConfluenceShowUnlicensedContributorsSearchFilter(final ConfluenceUdUtil confluenceUdUtil,
            UserManager userManager, final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService, final ConfluenceUserJsonUtil confluenceUserJsonUtil, final ComponentProvider cp) {
        super();
        this.confluenceUdUtil = confluenceUdUtil;
        this.confluenceUserJsonUtil = confluenceUserJsonUtil;
        this.cp = cp;
        this.userManager = userManager;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
        this.isConfluence = cp.mp.atlasCompatApiFactory.isConfluencePlatform();
    }

    /**
     * Override the Atlassian provided contributor search.
     * 
     * Execute the filter for a logged in user on an HTTP GET request while the LO configuration for Confluence is
     * active. If the request is a CQL search for a user, the search is answered with a filtered user list and the
     * filter chain is stopped.
     */
    @Override
    protected boolean process(final AtomicReference<HttpServletRequest> reqRef, final HttpServletResponse res)
            throws IOException {
        final HttpServletRequest req = reqRef.get();

        final UserProfile userProfile = userManager.getRemoteUser(req);

        // Anonymous requests and profiles without key or username are never answered by this
        // filter.
        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            log.debug("userProfile or one of its properties is null");
            return true;
        }

        // Returning true lets the rest of the filter chain and the default Confluence search run;
        // only a fully written response returns false.
        if (!isConfluence || !"GET".equalsIgnoreCase(req.getMethod())) {
            log.debug("Not Confluence or not HTTP GET");
            return true;
        }

        // The running configuration is read again for each setting below, so a change between
        // reads could mix values from two configurations; the "conf" entry is cast without a type
        // check.
        if (!this.licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf")
                || !this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isActive()) {
            log.debug("LO config does not contain key '{}' or is inactive", "conf");
            return true;
        }
        // This searches the user for atlassian confluence next UI and therefore we
        // don't want to block third party app user search requests
        if (req.getParameter("src") != null && !req.getParameter("src").equals("next.ui.search")) {
            log.debug("Request doesn't come from the next.ui.search src used in the contributor search ");
            return true;
        }
        final String cqlQueryString = req.getParameter("cql");

        if (cqlQueryString == null) {
            log.debug("Query/ search parameter is null");
            return true;
        }
        // Only CQL of the exact form "(title ~ ...) AND type = "user"" is taken over; any other
        // CQL, including reordered or extra clauses, passes through to the normal Confluence
        // search.
        if (!cqlQueryString.startsWith("(title ~ ") || !cqlQueryString.endsWith(") AND type = \"user\"")) {
            log.debug("Query seems not to be a search for a user");
            return true;
        }
        final String queryString = confluenceUdUtil.getCqlUserSearchTerm(cqlQueryString);

        // Without a "limit" parameter the search returns at most 5 users, matching the default
        // Atlassian contributor search size.
        int maxResults = ATLASSIAN_DEFAULT_MAX_RESULTS;
        if (req.getParameter(ATLASSIAN_MAX_RESULTS_PARAMETER) != null) {
            maxResults = confluenceUdUtil.getMaxResultsValue(req, ATLASSIAN_MAX_RESULTS_PARAMETER, ATLASSIAN_DEFAULT_MAX_RESULTS);
        }

        final boolean isOptimisedUserSearchForAnyDirectoryEnabled = this.licenseOptimizerConfigurationService.getRunningConfiguration()
                .get("conf").isOptimisedUserSearch();

        final Long searchOnlyInDirectoryId = this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf")
                .getSearchOnlyInDirectoryId();

        final boolean searchOnlyInDirectory = this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf")
                .searchOnlyInDirectory();

        // searchDuration in the response covers only the user lookup and profile resolution, in
        // milliseconds, not JSON conversion or writing.
        final long searchStart = System.currentTimeMillis();
        /*
         * Search a filtered user list
         */
        final List<UserProfile> userProfiles = confluenceUdUtil
                .getUsernames(queryString, 0, maxResults, isOptimisedUserSearchForAnyDirectoryEnabled, searchOnlyInDirectoryId, searchOnlyInDirectory)
                .stream().map(cp.sp.userManager::getUserProfile).filter(Objects::nonNull)
                .collect(Collectors.toList());

        final long searchEnd = System.currentTimeMillis();
        JSONArray userSearchResultArray;

        // On conversion failure nothing has been written yet, so falling back to the default
        // search by returning true is still possible.
        try {
            userSearchResultArray = confluenceUserJsonUtil.convertUsersToJsonArray(userProfiles, true, false);
        } catch (final Exception e) {
            log.error("Could not convert search result to JSON", e);
            return true;
        }

        final JSONObject restResponse = new JSONObject();
        restResponse.put("results", userSearchResultArray);
        /*
         * The search is done without any pagination, so start is always 0 and limit is the fixed default of 5.
         * 
         * Size and total size are both the length of the returned list, as the total number of possible results
         * is not known.
         */
        restResponse.put("start", 0);
        // The response echoes 5 as the limit even when the "limit" parameter raised or lowered
        // maxResults for the search, so a caller may see more or fewer results than the reported
        // limit.
        restResponse.put("limit", ATLASSIAN_DEFAULT_MAX_RESULTS);
        // size and totalSize are equal, e.g. 3 matches give size 3 and totalSize 3, since the full
        // match count is unknown.
        restResponse.put("size", userSearchResultArray.length());
        restResponse.put("totalSize", userSearchResultArray.length());
        restResponse.put("cqlQuery", cqlQueryString);
        restResponse.put("searchDuration", (searchEnd - searchStart));

        // Status and headers must be set before the body is written, because writing to the output
        // stream may commit the response.
        confluenceUdUtil.prepareStatusAndHeaders(res);
        res.getOutputStream().write(restResponse.toString().getBytes(StandardCharsets.UTF_8));

        // end filter chain execution here
        return false;
    }

}
