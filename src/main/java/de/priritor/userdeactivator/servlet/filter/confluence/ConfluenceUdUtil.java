/*
 * Helper component shared by the Confluence request filters. It reads the access status of the
 * user on the current request thread and runs paged user searches through the Atlas user adapter.
 * It checks the Referer header against allowed path prefixes under the canonical base URL. It adds
 * a user to an access group, either refreshing their last activity or storing a temporary expiry
 * attribute. It also sets JSON response headers and parses numeric request parameters and CQL
 * title terms. Apart from its injected collaborators it holds no mutable state, so its methods can
 * be called in any order.
 */
package de.priritor.userdeactivator.servlet.filter.confluence;

import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.atlasuser.impl.user.SearchFilterBuilder;
import de.priritor.userdeactivator.provider.ComponentProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
@ExportAsService(ConfluenceUdUtil.class)
public class ConfluenceUdUtil {
    private final ApplicationProperties applicationProperties;
    /**
     * Component provider. Its cp.mp adapter and cp.ip last-activity cache serve the two
     * group-adding methods. The separately injected atlasUserAdapter below is used only by
     * getUsernames.
     */
    private final ComponentProvider cp;
    private final AtlasUserAdapter atlasUserAdapter;
    private final ConfluenceAccessManager confluenceAccessManager;
    private static final Logger log = LoggerFactory.getLogger(ConfluenceUdUtil.class);

    /**
     * Attribute key under which a temporary grant's expiry is stored, as a decimal string of epoch
     * milliseconds.
     */
    public static final String ATTRIBUTE_LIC_OPTIMIZER_TEMPORARY_LICENSE_EXPIRY = "ATTR_LIC_OPTIMIZER_TEMPORARY_LICENSE_EXPIRY";
    /**
     * Default length of a temporary grant: 900,000 ms is 15 minutes.
     */
    public static final long DEFAULT_TEMPORARY_LICENSE_DURATION_MS = 900_000;

    /**
     * Path prefixes, relative to the canonical base URL, that isBlockedReferrer accepts. The list
     * is read-only, so callers that need other paths must pass their own list.
     */
    public static final List<String> ALLOWED_REFERRERS = Collections.unmodifiableList(Arrays.asList(
            "/pages/viewpage.action",
            "/display/",
            "/spaces/",
            "/pages/resumedraft.action",
            "/pages/createpage.action",
            "/pages/editpage.action",
            "/pages/createblogpost.action",
            "/pages/editblogpost.action",
            "/plugins/confanalytics/",
            "/plugins/betterblogs/",
            "/calendar/",
            "/plugins/createcontent/",
            "/dosearchsite.action",
            "/pages/templates2",
            "/plugins/servlet/tng-iframe"
    ));

    public ConfluenceUdUtil(final ApplicationProperties applicationProperties,
                            final ComponentProvider cp,
                            final AtlasUserAdapter atlasUserAdapter,
                            @ConfluenceImport final ConfluenceAccessManager confluenceAccessManager) {
        this.applicationProperties = applicationProperties;
        this.cp = cp;
        this.atlasUserAdapter = atlasUserAdapter;
        this.confluenceAccessManager = confluenceAccessManager;
    }

    /**
     * Tests the user bound to the current thread. With the flag set, the result is
     * canUseConfluence AND unlicensed authenticated access; without it, canUseConfluence AND
     * licensed access. Example: a user who may use Confluence only without a license gets true for
     * true and false for false. The user's name is read for logging, so an authenticated user must
     * be on the thread when this is called.
     */
    public boolean hasConfluenceAccess(final boolean checkForUnlicensedAuthenticatedAccess) {
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        final AccessStatus userAccessStatus = confluenceAccessManager.getUserAccessStatus(confluenceUser);
        final boolean canUseConfluence = userAccessStatus.canUseConfluence();
        final boolean hasLicensedAccess = userAccessStatus.hasLicensedAccess();
        final boolean hasUnlicensedAuthenticatedAccess = userAccessStatus.hasUnlicensedAuthenticatedAccess();
        log.debug("User {} permissions: canUseConfluence = {}, hasLicensedAccess = {}, " +
                "hasUnlicensedAuthenticatedAccess = {}", confluenceUser.getName(), canUseConfluence, hasLicensedAccess,
                hasUnlicensedAuthenticatedAccess);

        if (checkForUnlicensedAuthenticatedAccess) {
            return canUseConfluence && hasUnlicensedAuthenticatedAccess;
        }
        return canUseConfluence && hasLicensedAccess;
    }

    /**
     * Returns the names on one page of a name-sorted search for users whose base attributes
     * contain the term. start and limit are handed unchanged to retrievePage.
     */
    public Set<String> getUsernames(final String userSearchTerm, final int start, final int limit,
                                    final boolean isOptimisedUserSearchForAnyDirectoryEnabled,
                                    final long searchOnlyInDirectoryId, final boolean searchOnlyInDirectory) {
        // A null term returns an empty set without searching.
        if (userSearchTerm == null) {
            return Collections.emptySet();
        }
        final SearchFilterBuilder filterBuilder = SearchFilter.builder();
        filterBuilder.baseAttributesContain(userSearchTerm);
        // With optimised search on and no directory restriction, the filter gets directory id -1.
        if (isOptimisedUserSearchForAnyDirectoryEnabled && !searchOnlyInDirectory) {
            log.debug("only isOptimisedUserSearchForAnyDirectoryEnabled");
            filterBuilder.directoryId(-1L);
        }
        // A restriction applies only when the id is positive. With searchOnlyInDirectory true and
        // an id of 0, no directory id is set at all, because the branch above excludes this case.
        if (searchOnlyInDirectory && searchOnlyInDirectoryId > 0) {
            log.debug("searchOnlyInDirectoryId {}, searchOnlyInDirectory = true", searchOnlyInDirectoryId);
            filterBuilder.directoryId(searchOnlyInDirectoryId);
        }
        // Because this is a HashSet, duplicate names collapse into one and the search's name order
        // is not kept.
        final Set<String> filteredConfluenceUsers = new HashSet<>();
        try {
            final UserSearchResult searchResult = atlasUserAdapter.search(filterBuilder.build(), SortBy.name(),
                    new SimpleCancelHandle());
            // Page entries may be empty Optionals, which are skipped. The set can therefore hold
            // fewer than limit names.
            final List<Optional<AtlasUser>> atlasUsers = searchResult.retrievePage(start, limit);

            for (Optional<AtlasUser> atlasUser : atlasUsers) {
                atlasUser.ifPresent(user -> filteredConfluenceUsers.add(user.getName()));
            }
            return filteredConfluenceUsers;
        }
        catch (InvalidSearchFilterException | AtlasUserOperationFailedException | DirectoryNotFoundException e) {
            log.error("Error while filtering Confluence users", e);
            return Collections.emptySet();
        }
    }

    /**
     * Returns false only when the Referer header starts with the canonical base URL followed by
     * one of the allowed prefixes. Example: with base B, a referrer of B/display/SPACE/Page
     * passes, while one under B/admin or on another host is blocked. The match is a plain,
     * case-sensitive string prefix test. A missing header or an empty allowed list always counts
     * as blocked.
     */
    public boolean isBlockedReferrer(final HttpServletRequest httpServletRequest,
                                     final List<String> allowedReferrerList) {

        String referrerUrl = httpServletRequest.getHeader("referer");
        if (referrerUrl == null) {
            log.debug("httpServletRequest.getHeader(\"referer\") is null");
            return true;
        }

        final String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        for (final String referrer : allowedReferrerList) {
            // The guard avoids building the concatenated string when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("'{}'.startsWith('{}')", referrerUrl, baseUrl + referrer);
            }
            if (referrerUrl.startsWith(baseUrl + referrer)) {
                return false;
            }
        }

        log.debug("Referrer is not allowed");
        return true;
    }

    /**
     * Convenience overload that always updates last activity.
     */
    public void addAccessGroupToConfluenceUserAndUpdateLastActivity(final ConfluenceUser confluenceUser,
                                                                    final String group) {
        addAccessGroupToConfluenceUserAndUpdateLastActivity(confluenceUser, group, true);
    }

    /**
     * Reads the first unique Atlas user whose ATTR_USER_KEY matches the Confluence user key,
     * passing -1 as the third argument. It then writes back a copy with ATTR_GROUPS set to the
     * single group, ATTR_IS_KEEP_GROUPS true, and ATTR_ACTIVE removed from the builder. If the
     * read fails or finds no user, nothing is changed or logged. A failed update is only logged at
     * debug level, and the caller gets no return value either way.
     */
    public void addAccessGroupToConfluenceUserAndUpdateLastActivity(final ConfluenceUser confluenceUser,
                                                                    final String group,
                                                                    final boolean updateLastActivity) {
        final AtlasUserResult readResult =
                cp.mp.atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_USER_KEY",
                        confluenceUser.getKey(),
                        -1));
        final Optional<AtlasUser> resultingUser = readResult.getResultingUser();

        if (readResult.isSuccess() && resultingUser.isPresent()) {
            final AtlasUser atlasUser = resultingUser.get();
            final Set<String> accessGroupSet = Collections.singleton(group);
            final AtlasUserResult atlasUserResult =
                    cp.mp.atlasUserAdapter.update(AtlasUser.builder().from(atlasUser)
                            .with("ATTR_IS_KEEP_GROUPS", true)
                            .with("ATTR_GROUPS", accessGroupSet)
                            .without("ATTR_ACTIVE")
                            .build());

            // Last activity is set to the current time only after a successful update, so a failed
            // grant never refreshes the user's activity.
            if (atlasUserResult.isSuccess()) {
                if (updateLastActivity) {
                    cp.ip.lastActivityCache.updateLastActivity(confluenceUser.getKey(), System.currentTimeMillis());
                    log.debug("Added {} to group {} providing Confluence access and updated last activity", confluenceUser.getName(), group);
                }
                else {
                    log.debug("Added {} to group {} providing Confluence access (last activity not updated)", confluenceUser.getName(), group);
                }
            }
            else {
                log.debug("Adding {} to group {} failed", confluenceUser.getName(), group);
            }
        }
    }

    /**
     * Uses DEFAULT_TEMPORARY_LICENSE_DURATION_MS, which is 15 minutes.
     */
    public void addConfluenceUserToAccessGroupTemporarily(final ConfluenceUser confluenceUser,
                                                          final String group) {
        addConfluenceUserToAccessGroupTemporarily(confluenceUser, group, DEFAULT_TEMPORARY_LICENSE_DURATION_MS);
    }

    /**
     * Same lookup and group update as the permanent variant, plus an absolute expiry attribute;
     * the last-activity cache is never touched. Example: called at epoch millisecond 1,000,000
     * with the default duration, it stores "1900000".
     */
    public void addConfluenceUserToAccessGroupTemporarily(final ConfluenceUser confluenceUser,
                                                          final String group,
                                                          final long durationMs) {
        final AtlasUserResult readResult =
                cp.mp.atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_USER_KEY",
                        confluenceUser.getKey(),
                        -1));
        final Optional<AtlasUser> resultingUser = readResult.getResultingUser();

        if (readResult.isSuccess() && resultingUser.isPresent()) {
            final AtlasUser atlasUser = resultingUser.get();
            final Set<String> accessGroupSet = Collections.singleton(group);
            final long expiryTimestamp = System.currentTimeMillis() + durationMs;
            final AtlasUserResult atlasUserResult =
                    cp.mp.atlasUserAdapter.update(AtlasUser.builder().from(atlasUser)
                            .with("ATTR_IS_KEEP_GROUPS", true)
                            .with("ATTR_GROUPS", accessGroupSet)
                            .with(ATTRIBUTE_LIC_OPTIMIZER_TEMPORARY_LICENSE_EXPIRY, String.valueOf(expiryTimestamp))
                            .without("ATTR_ACTIVE")
                            .build());

            if (atlasUserResult.isSuccess()) {
                log.debug("Added {} to group {} with temporary license expiry at {}", confluenceUser.getName(), group, expiryTimestamp);
            }
            else {
                log.debug("Adding {} to group {} temporarily failed", confluenceUser.getName(), group);
            }
        }
    }

    /**
     * Sets status 200, a UTF-8 JSON content type, no caching and a sandbox CSP. Call it before
     * writing the body, because headers cannot be changed once the response is committed.
     */
    public void prepareStatusAndHeaders(final HttpServletResponse res) {
        res.setStatus(HttpServletResponse.SC_OK);
        res.setHeader("Content-Type", "application/json;charset=utf-8");
        res.setHeader("Cache-Control", "no-cache,no-store,no-transform");
        res.setHeader("Content-Security-Policy", "sandbox");
    }

    /**
     * Parses the named parameter as an int. A missing or non-numeric value returns the supplied
     * default, since Integer.parseInt throws NumberFormatException for null as well. Zero and
     * negative values are returned as parsed.
     */
    public int getMaxResultsValue(final HttpServletRequest req, final String maxResultsParameterName,
                                  final int atlassianDefaultMaxResults) {
        try {
            return Integer.parseInt(req.getParameter(maxResultsParameterName));
        } catch (final NumberFormatException e) {
            return atlassianDefaultMaxResults;
        }
    }

    /**
     * Returns the text between the first occurrence of title ~ " and the next double quote,
     * without one trailing asterisk. Example: type = user and title ~ "jo*" yields jo. A null
     * string, a missing pattern or an unclosed quote yields an empty string.
     */
    public String getCqlUserSearchTerm(final String cqlString) {
        if (cqlString == null) {
            return "";
        }
        final String pattern = "title ~ \"";
        final int startIndex = cqlString.indexOf(pattern);
        if (startIndex != -1) {
            final int searchTermStartingIndex = startIndex + pattern.length();
            final int endIndex = cqlString.indexOf("\"", searchTermStartingIndex);
            if (endIndex == -1) {
                return "";
            }
            final String searchTerm = cqlString.substring(searchTermStartingIndex, endIndex);
            // Only one asterisk is removed, so "jo**" becomes "jo*".
            if (searchTerm.endsWith("*")) {
                return searchTerm.substring(0, searchTerm.length() - 1);
            }
            return searchTerm;
        }
        return "";
    }
}
