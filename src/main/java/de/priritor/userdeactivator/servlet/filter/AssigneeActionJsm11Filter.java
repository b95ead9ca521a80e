/*
 * Intercepts GET requests on Jira 11 or later and, when the running configuration entry
 * "jira-servicedesk" is active, answers an assignee search for one issue in a service_desk project
 * with its own JSON user list. process checks the caller, the HTTP method, the platform version,
 * the configuration and then the request parameters, in that order. It then asks
 * AssigneeActionHelper for matching usernames in the issue's project, turns each into an
 * AssignableUser through cp.sp.userManager, and writes an AssignableUsersResponse straight into
 * the response. Every failed check returns true with the response untouched; false is returned
 * only after the body has been written.
 */
package de.priritor.userdeactivator.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.servlet.filter.helper.AssigneeActionHelper;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("UnqualifiedFieldAccess")
@JiraComponent
@UnrestrictedAccess
public class AssigneeActionJsm11Filter
        extends AbstractSingleExecutionFilter {

    private static final String FIELD_NAME_QUERY = "query";
    private static final String FIELD_NAME_ISSUE_KEY = "issueKey";
    private static final String FIELD_NAME_MAX_RESULTS = "maxResults";
    private static final String JSM_PROJECT_TYPE_KEY = "service_desk";
    /**
     * Compared with the leading number of the platform version in isJiraPlatform11OrLater; a major
     * version of 11 or higher lets process go on.
     */
    private static final int JIRA_PLATFORM_VERSION_WITH_NEW_ENDPOINT = 11;
    /**
     * Used when the request carries no maxResults parameter.
     */
    private static final int DEFAULT_MAX_RESULTS = 100;
    /**
     * Passed as both dimensions to getProfilePictureUri, so every avatarUrl is requested at 48 by
     * 48.
     */
    private static final int AVATAR_SIZE = 48;

    /**
     * Set once in the constructor, so the platform type is not looked up again on each request.
     */
    private final boolean isJira;
    private final ComponentProvider cp;
    private final AssigneeActionHelper assigneeActionHelper;
    private final JiraAuthenticationContext authContext;
    private final PermissionManager permissionManager;
    private final IssueManager issueManager;
    private final UserManager userManager;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    private static final Logger logger = LoggerFactory.getLogger(AssigneeActionJsm11Filter.class);

    @Inject
    public AssigneeActionJsm11Filter(
            @Nonnull final ComponentProvider componentProvider,
            @Nonnull final AssigneeActionHelper assigneeActionHelper,
            @Nonnull @JiraImport final IssueManager issueManager,
            @Nonnull @JiraImport final JiraAuthenticationContext authContext,
            @Nonnull @JiraImport final PermissionManager permissionManager,
            @Nonnull final UserManager userManager,
            @Nonnull final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        cp = componentProvider;
        this.assigneeActionHelper = assigneeActionHelper;
        isJira = cp.mp.atlasCompatApiFactory.isJiraPlatform();
        this.issueManager = issueManager;
        this.authContext = authContext;
        this.permissionManager = permissionManager;
        this.userManager = userManager;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @Override
    protected boolean process(
            @Nonnull final AtomicReference<HttpServletRequest> reqRef,
            @Nonnull final HttpServletResponse res)
            throws IOException {
        logger.trace("process: before checking user requesting the search");

        final HttpServletRequest req = reqRef.get();

        // The SAL remote user must exist and have both a key and a username; anonymous requests
        // return true before anything else is read. The later permission check uses
        // authContext.getLoggedInUser instead of this profile.
        final UserProfile userProfile = userManager.getRemoteUser(req);
        if ((userProfile == null) || (userProfile.getUserKey() == null) || (userProfile.getUsername() == null)) {
            return true;
        }
        logger.trace("process: after checking user requesting the search");

        // Only GET requests are answered; other methods, and any platform other than Jira, return
        // true before any parameter is read.
        if (!isJira || !"GET".equalsIgnoreCase(req.getMethod())) {
            return true;
        }

        if (!isJiraPlatform11OrLater()) {
            logger.debug("Not running on Jira 11+, skipping {}", getFilterName());
            return true;
        }

        logger.trace("process: before checking for whether LO is enabled for JSM");
        // containsKey guards the second lookup, so a missing "jira-servicedesk" entry takes the
        // else branch instead of calling isActive on a null map value.
        if (licenseOptimizerConfigurationService.getRunningConfiguration()
                .containsKey("jira-servicedesk")
                && licenseOptimizerConfigurationService.getRunningConfiguration()
                .get("jira-servicedesk")
                .isActive()) {
            logger.trace("process: after checking for whether LO is enabled for JSM");
            final String issueKey = req.getParameter(FIELD_NAME_ISSUE_KEY);
            if ((issueKey == null) || issueKey.trim().isEmpty()) {
                logger.debug("No issue key provided, won't overwrite assignee picker.");
                return true;
            }

            // Resolves only the key the issue has now; a key that matches no issue returns null,
            // and the request passes through.
            final MutableIssue issue = issueManager.getIssueByCurrentKey(issueKey);
            if (issue == null) {
                logger.debug("Issue key {} could not be resolved.", issueKey);
                return true;
            }

            final Project project = issue.getProjectObject();
            // Only a project whose type key is exactly "service_desk" is handled; any other
            // project type keeps the original picker response.
            if ((project == null) || !JSM_PROJECT_TYPE_KEY.equals(project.getProjectTypeKey().getKey())) {
                logger.debug("Issue {} is not a service desk project, won't overwrite assignee picker.", issueKey);
                return true;
            }

            // BROWSE_PROJECTS is checked against the issue itself, for the user from the
            // authentication context.
            if (!permissionManager.hasPermission(
                    ProjectPermissions.BROWSE_PROJECTS,
                    issue,
                    authContext.getLoggedInUser())) {
                logger.debug("User {} has no permission to access issue {}.", userProfile.getUsername(), issueKey);
                return true;
            }

            // A missing or blank query such as "   " returns true, so the helper is never called
            // with it.
            final String userSearchTerm = req.getParameter(FIELD_NAME_QUERY);
            if ((userSearchTerm == null) || userSearchTerm.trim().isEmpty()) {
                return true;
            }

            int maxResults = DEFAULT_MAX_RESULTS;
            // Example: an absent maxResults gives 100 and "25" gives 25. "abc" throws
            // NumberFormatException, which is logged and returns true with nothing written.
            try {
                maxResults = Optional
                        .ofNullable(req.getParameter(FIELD_NAME_MAX_RESULTS))
                        .map(Integer::parseInt)
                        .orElse(DEFAULT_MAX_RESULTS);
            } catch (final NumberFormatException ignore) {
                logger.warn("Incorrect format of pagination parameter. Max results: {}",
                        req.getParameter(FIELD_NAME_MAX_RESULTS));
                return true;
            }

            logger.trace("process: before calling assigneeActionHelper.getUsernames(...)");
            // Receives the raw query, the issue's project key and the limit, with the fixed 0 and
            // true passed as they stand. The result is a Set, so each username appears at most
            // once.
            final Set<String> usernames = assigneeActionHelper.getUsernames(
                    userSearchTerm,
                    project.getKey(),
                    maxResults,
                    0,
                    true);

            // Each username is looked up through cp.sp.userManager, and names without a profile
            // are dropped by the nonNull filter, so the list can be shorter than the set. The
            // order follows the set's iteration order.
            final List<AssignableUser> users = usernames.stream()
                    .map(cp.sp.userManager::getUserProfile)
                    .filter(Objects::nonNull)
                    .map(up -> new AssignableUser(
                            up.getProfilePictureUri(AVATAR_SIZE, AVATAR_SIZE).toString(),
                            up.getFullName(),
                            up.getEmail(),
                            up.getUsername()))
                    .collect(Collectors.toList());

            // Example: with maxResults 100, 100 resolved users give hasMore true and 99 give
            // false. A dropped profile can therefore turn hasMore false even when the helper
            // returned 100 names.
            final boolean hasMore = users.size() >= maxResults;

            final Optional<String> responseBody =
                    GlobalObjectMapper.serializeToJson(new AssignableUsersResponse(hasMore, users));
            // If serialization yields nothing, true is returned while the response is still
            // untouched.
            if (!responseBody.isPresent()) {
                return true;
            }
            logger.trace("process: after calling assigneeActionHelper.getUsernames(...)");

            // Status and headers are set before the body is written, because they can no longer
            // change once writing has committed the response.
            prepareStatusAndHeaders(res);
            // The bytes are encoded as UTF-8 to match the charset declared in Content-Type.
            res.getOutputStream().write(responseBody.get().getBytes(StandardCharsets.UTF_8));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the major version from the platform version string. Example: "11.0.2" gives 11 and
     * true, "10.3.1" gives 10 and false, and null or "" give false. "x.1" throws
     * NumberFormatException, and "." splits into an empty array whose index 0 throws. Both
     * exceptions are caught and give false.
     */
    private boolean isJiraPlatform11OrLater() {
        try {
            final String fullVersion = cp.mp.atlasCompatApiFactory.getPlatformApplicationVersion();
            if ((fullVersion == null) || fullVersion.isEmpty()) {
                return false;
            }
            final String[] versionParts = fullVersion.split("\\.");
            final int major = Integer.parseInt(versionParts[0]);
            return major >= JIRA_PLATFORM_VERSION_WITH_NEW_ENDPOINT;
        } catch (final NumberFormatException | IndexOutOfBoundsException e) {
            logger.debug("Could not parse Jira platform version, skipping {}", getFilterName(), e);
            return false;
        }
    }

    /**
     * Sets status 200, a JSON content type, headers that forbid caching and transformation, and a
     * sandbox Content-Security-Policy for the body.
     */
    private void prepareStatusAndHeaders(@Nonnull final HttpServletResponse res) {
        res.setStatus(HttpServletResponse.SC_OK);
        res.setHeader("Content-Type", "application/json;charset=utf-8");
        res.setHeader("Cache-Control", "no-cache,no-store,no-transform");
        res.setHeader("Content-Security-Policy", "sandbox");
    }

    /**
     * One user entry in the JSON body. Field visibility ANY lets Jackson read the private final
     * fields without getters, and NON_NULL omits null properties; for example, a user without an
     * email has no emailAddress key.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static final class AssignableUser {
        private final String avatarUrl;
        private final String displayName;
        private final String emailAddress;
        private final String name;

        AssignableUser(
                final String avatarUrl,
                final String displayName,
                final String emailAddress,
                final String name) {
            this.avatarUrl = avatarUrl;
            this.displayName = displayName;
            this.emailAddress = emailAddress;
            this.name = name;
        }
    }

    /**
     * Top-level JSON body, shaped as {"hasMore":…,"users":[…]}. It keeps the list it is given as
     * is, without copying it.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static final class AssignableUsersResponse {
        private final boolean hasMore;
        private final List<AssignableUser> users;

        AssignableUsersResponse(
                final boolean hasMore,
                @Nonnull final List<AssignableUser> users) {
            this.hasMore = hasMore;
            this.users = users;
        }
    }
}
