/*
 * Intercepts GET user-and-group searches and answers them directly with one JSON object combining
 * user and group results. process first checks for a logged-in caller, the Confluence platform and
 * an active 'conf' configuration. It also needs a query parameter and a referrer that
 * isBlockedReferrer accepts against ALLOWED_REFERRERS. It then parses max-results, searches
 * usernames through ConfluenceUdUtil and converts the resolved profiles to a JSONArray. Next it
 * appends groups from CrowdService to that same array. The response holds totalSize, result and an
 * empty group array; process returns false after writing and true on every path that writes
 * nothing.
 */
package de.priritor.userdeactivator.servlet.filter.confluence;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.servlet.filter.AbstractSingleExecutionFilter;
import de.priritor.userdeactivator.servlet.filter.confluence.user.ConfluenceUserJsonUtil;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
@UnrestrictedAccess
public class ConfluencePageRestrictionsFilter extends AbstractSingleExecutionFilter
{
    /**
     * Optional request parameter giving the result limit; when absent the limit is
     * DEFAULT_MAX_RESULTS_PAGE_RESTRICTIONS_SEARCH, i.e. 6.
     */
    private static final String FIELD_NAME_MAX_RESULTS = "max-results";
    /**
     * Upper bound for the group query; also used in place of a max-results of 0.
     */
    private static final int DEFAULT_MAX_PAGE_SIZE = 50;
    private static final Integer DEFAULT_MAX_RESULTS_PAGE_RESTRICTIONS_SEARCH = 6;
    private static final String QUERY_PARAM_NAME = "query";
    /**
     * Package-private so code in the same package can refer to the response keys.
     */
    static final String RESULT_FIELD_NAME = "result";
    static final String GROUP_FIELD_NAME = "group";
    static final String TOTAL_SIZE_FIELD_NAME = "totalSize";

    private final boolean isConfluence;
    private final ComponentProvider cp;
    private final ConfluenceUdUtil confluenceUdUtil;
    private final ConfluenceUserJsonUtil confluenceUserJsonUtil;
    private final UserManager userManager;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    private final CrowdService crowdService;

    private static final Logger log = LoggerFactory.getLogger(ConfluencePageRestrictionsFilter.class);

    @Inject
    public ConfluencePageRestrictionsFilter(final ComponentProvider cp, final ConfluenceUdUtil confluenceUdUtil, final ConfluenceUserJsonUtil confluenceUserJsonUtil,
                                            final CrowdService crowdService, final UserManager userManager,
                                            final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService)
    {
        this.cp = cp;
        this.isConfluence = cp.mp.atlasCompatApiFactory.isConfluencePlatform();
        this.confluenceUdUtil = confluenceUdUtil;
        this.confluenceUserJsonUtil = confluenceUserJsonUtil;
        this.crowdService = crowdService;
        this.userManager = userManager;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @Override
    protected boolean process(final AtomicReference<HttpServletRequest> reqRef, final HttpServletResponse res) throws IOException
    {
        final HttpServletRequest req = reqRef.get();
        final UserProfile userProfile = userManager.getRemoteUser(req);
        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            log.debug("userProfile or one of its properties is null");
            return true;
        }
        if (!isConfluence || !"GET".equalsIgnoreCase(req.getMethod())) {
            log.debug("Not Confluence or not HTTP GET");
            return true;
        }

        if (licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf") && licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isActive()) {
            // A missing query or a referrer rejected by isBlockedReferrer lets the request pass
            // through untouched.
            if (req.getParameter(QUERY_PARAM_NAME) == null || confluenceUdUtil.isBlockedReferrer(req, ConfluenceUdUtil.ALLOWED_REFERRERS)) {
                log.debug("Query parameter is null or referrer check failed");
                return true;
            }

            String searchTerm = "";
            if (req.getParameter(QUERY_PARAM_NAME) != null) {
                searchTerm = req.getParameter(QUERY_PARAM_NAME);
            }

            int maxResults;
            try {
                // A non-numeric value such as max-results=abc makes parseInt throw, and the
                // request passes through. A negative value such as -5 is accepted here and reaches
                // both searches unchanged.
                maxResults = Optional.ofNullable(req.getParameter(FIELD_NAME_MAX_RESULTS)).map(Integer::parseInt).orElse(DEFAULT_MAX_RESULTS_PAGE_RESTRICTIONS_SEARCH);
            }
            catch (NumberFormatException e) {
                getLogger().warn("Incorrect format of {} parameter {}", FIELD_NAME_MAX_RESULTS, req.getParameter(FIELD_NAME_MAX_RESULTS));
                return true;
            }

            // Starts empty so that groups are still listed when the user search is skipped or its
            // conversion fails.
            JSONArray userAndGroupSearchResultArray = new JSONArray();

            // Only the user part depends on this check; the group search below runs either way.
            if (confluenceUdUtil.hasConfluenceAccess(false)) {
                final long startUserSearch = System.currentTimeMillis();
                final boolean isOptimisedUserSearchForAnyDirectoryEnabled = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isOptimisedUserSearch();
                final Long searchOnlyInDirectoryId = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").getSearchOnlyInDirectoryId();
                final boolean searchOnlyInDirectory = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").searchOnlyInDirectory();
                log.debug("Before performing user search");
                // Asks for maxResults usernames from offset 0 with the directory options of the
                // 'conf' entry. Names whose profile cannot be resolved are dropped, so fewer users
                // than requested may appear.
                final List<UserProfile> userProfiles = confluenceUdUtil.getUsernames(searchTerm, 0, maxResults, isOptimisedUserSearchForAnyDirectoryEnabled, searchOnlyInDirectoryId,
                    searchOnlyInDirectory)
                    .stream()
                    .map(cp.sp.userManager::getUserProfile)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
                try {
                    // If conversion throws, the array keeps its empty initial value and the
                    // response carries only groups.
                    userAndGroupSearchResultArray = confluenceUserJsonUtil.convertUsersToJsonArray(userProfiles);
                }
                catch (Exception e) {
                    log.error("Could not convert search result to JSON", e);
                }
                final long endUserSearch = System.currentTimeMillis();
                log.debug("ConfluencePageRestrictionsFilter User Search Duration: {} milliseconds", endUserSearch - startUserSearch);
            }

            final long startGroupSearch = System.currentTimeMillis();
            final JSONObject restResponse = new JSONObject();
            // Placeholder values; they are replaced below with the combined array and its length.
            restResponse.put(TOTAL_SIZE_FIELD_NAME, 0);
            restResponse.put(RESULT_FIELD_NAME, new JSONArray());

            // Caps the group query at 50 and treats 0 as 50: max-results 6 gives 6, 0 gives 50, 80
            // gives 50. Users and groups are limited separately, so result can hold more than
            // maxResults entries in total.
            final int max = Math.min(DEFAULT_MAX_PAGE_SIZE, maxResults == 0 ? DEFAULT_MAX_PAGE_SIZE : maxResults);

            // A blank term applies no restriction, so any group may match up to max. Otherwise the
            // name must start with the term and the group must be active.
            SearchRestriction restriction = NullRestrictionImpl.INSTANCE;
            if (!StringUtils.isBlank(searchTerm)) {
                restriction = Combine.allOf(
                    Restriction.on(GroupTermKeys.NAME).startingWith(searchTerm),
                    Restriction.on(GroupTermKeys.ACTIVE).exactlyMatching(true));
            }

            // Fetches groups of type GROUP from index 0, at most max of them.
            final Query<Group> crowdQuery = new GroupQuery<>(Group.class, GroupType.GROUP, restriction, 0, max);
            final Iterable<Group> groupSearchResults = crowdService.search(crowdQuery);
            for (Group group : groupSearchResults) {
                final JSONObject groupSearchResult = new JSONObject();
                groupSearchResult.put("name", group.getName());
                groupSearchResult.put("type", "group");
                // Groups go into the same array as the users, each tagged with type 'group' so
                // clients can tell them apart.
                userAndGroupSearchResultArray.put(groupSearchResult);
            }

            if (userAndGroupSearchResultArray != null) {
                // totalSize counts users and groups together, so 4 users and 2 groups give 6.
                restResponse.put(TOTAL_SIZE_FIELD_NAME, userAndGroupSearchResultArray.length());
                restResponse.put(RESULT_FIELD_NAME, userAndGroupSearchResultArray);
            }

            // The group key is always an empty array; groups are reported inside result instead.
            restResponse.put(GROUP_FIELD_NAME, new JSONArray());

            // Status and headers come from ConfluenceUdUtil and must be set before the body is
            // written.
            confluenceUdUtil.prepareStatusAndHeaders(res);

            final long endGroupSearch = System.currentTimeMillis();
            log.debug("ConfluencePageRestrictionsFilter Group Search Duration: {} milliseconds", endGroupSearch - startGroupSearch);

            // If all is good, let's prepare the response
            res.getOutputStream().write(restResponse.toString().getBytes(StandardCharsets.UTF_8));
            // false is returned only here, after the complete body has been written.
            return false;
        }
        else {
            log.debug("LO config does not contain key '{}' or is inactive", "conf");
            return true;
        }
    }
}
