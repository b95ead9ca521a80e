/*
 * Handles Confluence GET requests whose cql parameter begins with user ~ by answering them with a
 * JSON result built from this plugin's user search. process checks, in order: the remote user, the
 * platform and method, Confluence access, the active conf configuration, the cql parameter and
 * referrer, the CQL prefix, and the pagination parameters. If any check fails it returns true
 * without writing anything. When all pass, it asks ConfluenceUdUtil for usernames, resolves each
 * to a user profile and builds a nested result entity from it. It then serialises the whole result
 * to JSON, writes it with its own headers and returns false. The private nested classes reproduce
 * the response shape and are serialised directly from their fields.
 */
package de.priritor.userdeactivator.servlet.filter.confluence;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.servlet.filter.AbstractSingleExecutionFilter;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@ConfluenceComponent
@UnrestrictedAccess
public class ConfluenceUserMentionFilter extends AbstractSingleExecutionFilter {
    private static final String FIELD_NAME_START = "start";
    private static final String FIELD_NAME_LIMIT = "limit";
    /**
     * Relative picture path used when a profile has no picture URI.
     */
    private static final String DEFAULT_USER_IMAGE_PATH = "/images/icons/profilepics/default.svg";
    /**
     * Joined after the canonical base URL and before the user key to form each user's self link.
     */
    private static final String SELF_PATH_PREFIX = "/rest/api/user?key=";

    /**
     * Fixed once at construction; when false, process never handles a request.
     */
    private final boolean isConfluence;
    private final ComponentProvider cp;
    private final ConfluenceUdUtil confluenceUdUtil;
    private final UserManager userManager;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    @Inject
    public ConfluenceUserMentionFilter(final ComponentProvider cp,
                                       final ConfluenceUdUtil confluenceUdUtil,
                                       final UserManager userManager,
                                       final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.cp = cp;
        this.isConfluence = cp.mp.atlasCompatApiFactory.isConfluencePlatform();
        this.confluenceUdUtil = confluenceUdUtil;
        this.userManager = userManager;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @Override
    protected boolean process(final AtomicReference<HttpServletRequest> reqRef,
                              final HttpServletResponse res) throws IOException {
        final HttpServletRequest req = reqRef.get();
        final UserProfile userProfile = userManager.getRemoteUser(req);
        // Anonymous requests, and profiles missing a key or username, are left untouched.
        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            return true;
        }
        if (!isConfluence || !"GET".equalsIgnoreCase(req.getMethod())) {
            return true;
        }
        // Continues when the user has either unlicensed authenticated access or licensed access; a
        // user with neither is not handled.
        if (!confluenceUdUtil.hasConfluenceAccess(true) && !confluenceUdUtil.hasConfluenceAccess(false)) {
            return true;
        }
        // Requires a running configuration under the key conf, and that configuration must be
        // active.
        if (!licenseOptimizerConfigurationService.getRunningConfiguration()
                .containsKey("conf")) {
            return true;
        }
        final LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration applicationConfiguration =
                licenseOptimizerConfigurationService
                        .getRunningConfiguration().get("conf");
        if (!applicationConfiguration.isActive()) {
            return true;
        }
        // A missing cql parameter, or a referrer outside ALLOWED_REFERRERS, leaves the request to
        // other handlers.
        if (req.getParameter("cql") == null ||
                confluenceUdUtil.isBlockedReferrer(req, ConfluenceUdUtil.ALLOWED_REFERRERS)) {
            return true;
        }
        String cql = "";
        if (req.getParameter("cql") != null) {
            cql = req.getParameter("cql");
        }
        // Only queries beginning with exactly user ~ , in lower case with single spaces, are
        // answered.
        if (!cql.startsWith("user ~ ")) {
            return true;
        }

        // Removes the quoted prefix user ~ " and then every double quote. Example: user ~ "ann"
        // becomes ann. An unquoted user ~ ann stays user ~ ann, because only the quoted form of
        // the prefix is stripped.
        final String searchTerm = cql.replace("user ~ \"", "").replace("\"", "");
        final int start;
        final int limit;
        // Missing parameters default to start 0 and limit 100. A non-numeric value is logged and
        // the request is passed on, rather than falling back to the defaults.
        try {
            start = Optional.ofNullable(req.getParameter(FIELD_NAME_START))
                    .map(Integer::parseInt).orElse(0);
            limit = Optional.ofNullable(req.getParameter(FIELD_NAME_LIMIT))
                    .map(Integer::parseInt).orElse(100);
        }
        catch (final NumberFormatException nfe) {
            getLogger().warn("Incorrect format of pagination parameters. Start at: {}, max results: {}",
                    req.getParameter(FIELD_NAME_START), req.getParameter(FIELD_NAME_LIMIT));
            return true;
        }

        final long searchStart = System.currentTimeMillis();
        List<ConfluenceUserSearchResultSingleUserEntity> usersFoundBySearch = new ArrayList<>();
        boolean isOptimisedUserSearchForAnyDirectoryEnabled =
                applicationConfiguration.isOptimisedUserSearch();

        Long searchOnlyInDirectoryId =
                applicationConfiguration.getSearchOnlyInDirectoryId();

        boolean searchOnlyInDirectory =
                applicationConfiguration.searchOnlyInDirectory();

        // Only users with licensed access get real results. A user with only unlicensed
        // authenticated access still receives a written JSON response, with an empty results list.
        if (confluenceUdUtil.hasConfluenceAccess(false)) {
            // Each name is resolved to a user profile, and names without a profile are dropped, so
            // there can be fewer results than names found. The order follows the returned set's
            // iteration order, not the search's name sort.
            usersFoundBySearch = confluenceUdUtil.getUsernames(searchTerm, start, limit,
                            isOptimisedUserSearchForAnyDirectoryEnabled,
                            searchOnlyInDirectoryId,
                            searchOnlyInDirectory).stream()
                    .map(cp.sp.userManager::getUserProfile)
                    .filter(Objects::nonNull)
                    .map(up -> {
                        // A profile without a picture URI gets the default path. The picture is
                        // always reported as 48x48 with isDefault false, even for the fallback.
                        String profilePicturePath = DEFAULT_USER_IMAGE_PATH;
                        if (up.getProfilePictureUri() != null) {
                            profilePicturePath = up.getProfilePictureUri().toString();
                        }
                        final ConfluenceUserProfilePicture userProfilePicture =
                                new ConfluenceUserProfilePicture(profilePicturePath, 48, 48, false);
                        final String selfLink = cp.sp.applicationProperties.getBaseUrl(UrlMode.CANONICAL) +
                                SELF_PATH_PREFIX + up.getUserKey();
                        final ConfluenceUserSearchResultSingleUserEntityUserDetails userDetails =
                                new ConfluenceUserSearchResultSingleUserEntityUserDetails("known", up.getUsername(),
                                        up.getUserKey().getStringValue(), userProfilePicture,
                                        new Links(selfLink, null, null), new Expandable(""),
                                        up.getFullName());
                        // Title is the full name, and the URL is /display/~ plus the lower-cased
                        // username. Example: Ann.Lee links to /display/~ann.lee. The lower-casing
                        // uses the default locale.
                        return new ConfluenceUserSearchResultSingleUserEntity(
                                userDetails, up.getFullName(), "", "/display/~" + up.getUsername().toLowerCase(),
                                "user", "aui-icon content-type-profile", "", "", 0);
                    }).collect(Collectors.toList());
        }
        final long searchEnd = System.currentTimeMillis();
        final long searchDurationMillis = searchEnd - searchStart;
        // size and totalSize both equal the number of entries built, so totalSize is not a count
        // of all matches. cqlQuery echoes the original cql parameter, and the elapsed milliseconds
        // are cast to int.
        final ConfluenceUserMentionSearchResult confluenceUserMentionSearchResult =
                new ConfluenceUserMentionSearchResult(usersFoundBySearch, start, limit, usersFoundBySearch.size(),
                        usersFoundBySearch.size(), cql, (int) searchDurationMillis, 0,
                        new Links(null, cp.sp.applicationProperties.getBaseUrl(UrlMode.CANONICAL), ""));

        // If serialisation produces nothing, no response is written and the request is passed on.
        final Optional<String> responseBody = GlobalObjectMapper.serializeToJson(confluenceUserMentionSearchResult);
        if (!responseBody.isPresent()) {
            return true;
        }

        prepareStatusAndHeaders(res);
        res.getOutputStream().write(responseBody.get().getBytes(StandardCharsets.UTF_8));
        return false;
    }

    /**
     * Sets the same status and headers as ConfluenceUdUtil.prepareStatusAndHeaders; it must run
     * before the body is written.
     */
    private void prepareStatusAndHeaders(HttpServletResponse res) {
        res.setStatus(HttpServletResponse.SC_OK);
        res.setHeader("Content-Type", "application/json;charset=utf-8");
        res.setHeader("Cache-Control", "no-cache,no-store,no-transform");
        res.setHeader("Content-Security-Policy", "sandbox");
    }

    /**
     * Null fields are omitted from the JSON. The result's links therefore carry only base and an
     * empty context, and each user's links carry only self.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static final class Links {
        private final String self;
        private final String base;
        private final String context;

        public Links(final String self, final String base, final String context) {
            this.self = self;
            this.base = base;
            this.context = context;
        }
    }

    /**
     * Serialised as an _expandable object whose status is an empty string.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static final class Expandable  {
        private final String status;

        public Expandable(final String status) {
            this.status = status;
        }
    }

    /**
     * Top-level response body. Field names, including _links, become the JSON keys exactly as
     * written.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static final class ConfluenceUserMentionSearchResult {
        private final List<ConfluenceUserSearchResultSingleUserEntity> results;
        private final int start;
        private final int limit;
        private final int size;
        private final int totalSize;
        private final String cqlQuery;
        private final int searchDuration;
        private final int archivedResultCount;
        private final Links _links;

        public ConfluenceUserMentionSearchResult(final List<ConfluenceUserSearchResultSingleUserEntity> results, int start,
                                                 int limit, int size, int totalSize, String cqlQuery, int searchDuration,
                                                 int archivedResultCount, Links _links) {
            // A null or empty list is replaced by a new list, so results is never dropped by
            // NON_NULL and always serialises as an array.
            if (results == null || results.isEmpty()) {
                this.results = new ArrayList<>();
            }
            else {
                this.results = results;
            }
            this.start = start;
            this.limit = limit;
            this.size = size;
            this.totalSize = totalSize;
            this.cqlQuery = cqlQuery;
            this.searchDuration = searchDuration;
            this.archivedResultCount = archivedResultCount;
            this._links = _links;
        }
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static final class ConfluenceUserProfilePicture {
        private final String path;
        private final int width;
        private final int height;
        private boolean isDefault;

        public ConfluenceUserProfilePicture(final String path, int width, int height, boolean isDefault) {
            this.path = path;
            this.width = width;
            this.height = height;
            this.isDefault = isDefault;
        }
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static final class ConfluenceUserSearchResultSingleUserEntityUserDetails {
        private final String type;
        private final String username;
        private final String userKey;
        private final ConfluenceUserProfilePicture profilePicture;
        private final Expandable _expandable;
        private final Links _links;
        private final String displayName;

        public ConfluenceUserSearchResultSingleUserEntityUserDetails(final String type, final String username,
                                                                     final String userKey,
                                                                     final ConfluenceUserProfilePicture profilePicture,
                                                                     final Links _links, final Expandable _expandable,
                                                                     final String displayName) {
            this.type = type;
            this.username = username;
            this.userKey = userKey;
            this.profilePicture = profilePicture;
            this._expandable = _expandable;
            this._links = _links;
            this.displayName = displayName;
        }
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static final class ConfluenceUserSearchResultSingleUserEntity {
        private final ConfluenceUserSearchResultSingleUserEntityUserDetails user;
        private final String title;
        private final String excerpt;
        private final String url;
        private final String entityType;
        private final String iconCssClass;
        private final String lastModified;
        private final String friendlyLastModified;
        private final int timestamp;

        public ConfluenceUserSearchResultSingleUserEntity(final ConfluenceUserSearchResultSingleUserEntityUserDetails user,
                                                          final String title, final String excerpt, final String url,
                                                          final String entityType, final String iconCssClass,
                                                          final String lastModified, final String friendlyLastModified,
                                                          final int timestamp) {
            this.user = user;
            this.title = title;
            this.excerpt = excerpt;
            this.url = url;
            this.entityType = entityType;
            this.iconCssClass = iconCssClass;
            this.lastModified = lastModified;
            this.friendlyLastModified = friendlyLastModified;
            this.timestamp = timestamp;
        }
    }
}
