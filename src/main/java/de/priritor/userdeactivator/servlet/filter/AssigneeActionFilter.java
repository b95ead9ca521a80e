/*
 * Answers issue-scoped GET user-search requests by replacing the response with its own JSON list
 * of assignable users. It does so when the platform is Jira, the running configuration has an
 * active "jira-servicedesk" entry, and the caller may browse the issue named by issueKey. A
 * projectKeys value must be a single service desk project the caller may browse, and non-blank
 * username and projectKeys parameters are required. process returns true at the first failed check
 * and writes nothing; otherwise the helper's usernames are resolved to profiles, mapped to
 * UserDescription objects, serialized and written with status 200, and the method returns false.
 * No platform version is checked, and an absent maxResults sets no page limit.
 */
package de.priritor.userdeactivator.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.servlet.filter.helper.AssigneeActionHelper;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@UnrestrictedAccess
public class AssigneeActionFilter extends AbstractSingleExecutionFilter {

    private static final String FIELD_NAME_USERNAME = "username";
    private static final String FIELD_NAME_PROJECT_KEYS = "projectKeys";
    private static final String FIELD_NAME_ISSUE_KEY = "issueKey";
    private static final String FIELD_NAME_MAX_RESULTS = "maxResults";
    private static final String FIELD_NAME_START_AT = "startAt";
    /**
     * Joined with the canonical base URL and the username to form each entry's self link; username
     * agent1 gives the base URL followed by /rest/api/2/user?username=agent1.
     */
    private static final String SELF_PATH_PREFIX = "/rest/api/2/user?username=";
    private static final String DEFAULT_LOCALE = "en_US";
    /**
     * Compared with the project's type key; any other type leaves the request alone.
     */
    private static final String JSM_PROJECT_TYPE_KEY = "service_desk";

    /**
     * Each size n becomes an avatarUrls entry keyed "nxn", giving four links per user.
     */
    private static final Set<Integer> avatarSizes = new HashSet<>(Arrays.asList(16, 24, 32, 48));

    /**
     * Read once at construction; when false, process declines every request.
     */
    private final boolean isJira;

    private final ComponentProvider cp;
    private final AssigneeActionHelper assigneeActionHelper;
    private final ProjectManager projectManager;
    private final JiraAuthenticationContext authContext;
    private final PermissionManager permissionManager;
    /**
     * Used only to resolve issueKey for the browse-permission check.
     */
    private final IssueManager issueManager;
    private final UserManager userManager;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    private static final Logger logger = LoggerFactory.getLogger(AssigneeActionFilter.class);

    /**
     * Stores the injected collaborators and asks the platform factory once whether this is Jira.
     */
    @Inject
    public AssigneeActionFilter(ComponentProvider cp, AssigneeActionHelper assigneeActionHelper, @JiraImport ProjectManager projectManager, @JiraImport IssueManager issueManager, @JiraImport JiraAuthenticationContext authContext, @JiraImport PermissionManager permissionManager, UserManager userManager, LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.cp = cp;
        this.assigneeActionHelper = assigneeActionHelper;
        this.isJira = cp.mp.atlasCompatApiFactory.isJiraPlatform();
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.issueManager = issueManager;
        this.authContext = authContext;
        this.permissionManager = permissionManager;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    /**
     * Returns false for a null key and for a key that matches no current issue. Otherwise it
     * checks BROWSE_PROJECTS against the issue itself for the logged-in user.
     */
    private boolean hasProjectPermission(String issueKey) {
        if (issueKey == null) {
            getLogger().debug("No issue key provided");
            return false;
        }
        MutableIssue issueByCurrentKey = issueManager.getIssueByCurrentKey(issueKey);
        if (issueByCurrentKey == null) {
            getLogger().debug("Issue key provided could not be resolved");
            return false;
        }
        return permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS,
                issueByCurrentKey,
                authContext.getLoggedInUser());
    }

    /**
     * The checks run in a fixed order, and each one returns true without writing anything. Only
     * the final branch writes a body and returns false.
     */
    @Override
    protected boolean process(AtomicReference<HttpServletRequest> reqRef, HttpServletResponse res) throws IOException {
        logger.trace("process: before checking user requesting the search");
        HttpServletRequest req = reqRef.get();
        // A missing remote user, or a profile without a key or username, declines the request
        // before anything else is looked up.
        UserProfile userProfile = userManager.getRemoteUser(req);

        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            return true;
        }
        logger.trace("process: after checking user requesting the search");

        // fail fast when intercepting wrong request
        if (!isJira || !"GET".equalsIgnoreCase(req.getMethod())) {
            // Any method other than GET, in any letter case, is declined.
            return true;
        }

        logger.trace("process: before checking for whether LO is enabled for JSM");
        if (!licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-servicedesk")
                || !licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").isActive()) {
            return true;
        } else {
            logger.trace("process: after checking for whether LO is enabled for JSM");
        }

        logger.trace("process: before checking for whether LO is enabled for JSM");
        // The project checks run only when projectKeys is present. Without it the request still
        // reaches the issue check, but is declined later by the blank-parameter test.
        if (req.getParameter(FIELD_NAME_PROJECT_KEYS) != null) {

            String projectKeyParameter = req.getParameter(FIELD_NAME_PROJECT_KEYS);
            // A comma means several projects, as in projectKeys=SD,HR, and such a request is left
            // alone.
            if (projectKeyParameter != null && projectKeyParameter.contains(",")) {
                getLogger().debug("Found a comma in {} parameter, not overriding response for {}", FIELD_NAME_PROJECT_KEYS, req.getServletPath());
                return true;
            }

            logger.trace("process: before getting project");
            // An unknown key resolves to null and declines the request.
            Project project = projectManager.getProjectByCurrentKey(projectKeyParameter);
            if (project == null) {
                getLogger().debug("Project given in {} could not be resolved, not overriding response.", FIELD_NAME_PROJECT_KEYS);
                return true;
            }
            if (!project.getProjectTypeKey().getKey().equals(JSM_PROJECT_TYPE_KEY)) {
                getLogger().debug("This is not a service desk project, won't overwrite assignee picker.");
                return true;
            }
            // Only answer for users who may browse the searched project, so user accounts are not exposed to others.
            if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, authContext.getLoggedInUser())) {
                getLogger().debug("User {} has no permission to browse the requested project.", userProfile.getUsername());
                return true;
            }
            logger.trace("process: after getting project");
        }
        // Read whether or not projectKeys was given. A null value fails hasProjectPermission, so
        // issueKey is non-null wherever it is used after that call.
        String issueKey = req.getParameter(FIELD_NAME_ISSUE_KEY);

        // Only answer for users who may browse the given issue, so user accounts are not exposed to others.
        if (!hasProjectPermission(issueKey)) {
            getLogger().debug("User {} has no permission to access issue/ project.", userProfile.getUsername());
            return true;
        }

        String userSearchTerm = req.getParameter(FIELD_NAME_USERNAME);
        // Read again here so it can be validated and passed to the helper; it is the same single
        // value the project checks looked at.
        String projectKeys = req.getParameter(FIELD_NAME_PROJECT_KEYS);

        int startAt;
        int maxResults;
        try {
            startAt = Optional.ofNullable(req.getParameter(FIELD_NAME_START_AT)).map(Integer::parseInt).orElse(0);
            // Absent parameters fall back to 0 and Integer.MAX_VALUE, so no page limit is passed
            // on. A non-integer value such as maxResults=ten throws NumberFormatException and
            // declines the request.
            maxResults = Optional.ofNullable(req.getParameter(FIELD_NAME_MAX_RESULTS)).map(Integer::parseInt).orElse(Integer.MAX_VALUE);
        } catch (NumberFormatException e) {
            getLogger().warn("Incorrect format of pagination parameters. Start at: {}, max results: {}", req.getParameter(FIELD_NAME_START_AT), req.getParameter(FIELD_NAME_MAX_RESULTS));
            return true;
        }

        // issueKey can be trimmed without a null test because the permission check has already
        // ruled out null. Requests that pass issueKey but no projectKeys end here.
        if (userSearchTerm == null || userSearchTerm.trim().isEmpty()
                || projectKeys == null || projectKeys.trim().isEmpty()
                || issueKey.trim().isEmpty()) {
            return true;
        }

        logger.trace("process: before calling assigneeActionHelper.getUsernames(...)");
        // Built once per request, so every entry's self link shares the same canonical base.
        String selfPathPrefix = cp.sp.applicationProperties.getBaseUrl(UrlMode.CANONICAL) + SELF_PATH_PREFIX;
        // Usernames whose profile lookup returns null are dropped, so the list can be shorter than
        // what the helper returned.
        List<UserDescription> descriptions = assigneeActionHelper.getUsernames(userSearchTerm, projectKeys, maxResults, startAt)
                .stream()
                .map(cp.sp.userManager::getUserProfile)
                .filter(Objects::nonNull)
                .map(up -> {
                    Locale locale = cp.sp.localeResolver.getLocale(up.getUserKey());
                    TimeZone timeZone = cp.sp.timeZoneManager.getUserTimeZone(up.getUserKey());
                    // The avatar map is built with Collectors.toMap, which cannot meet a duplicate
                    // key because each size is distinct. active and deleted are fixed at true and
                    // false for every entry. A null locale falls back to en_US.
                    return new UserDescription(
                            selfPathPrefix + up.getUsername(),
                            up.getUserKey().getStringValue(),
                            up.getUsername(),
                            up.getEmail(),
                            avatarSizes.stream().collect(Collectors.toMap(
                                    size -> size + "x" + size,
                                    size -> up.getProfilePictureUri(size, size).toString())
                            ),
                            up.getFullName(),
                            true,
                            false,
                            timeZone.getID(),
                            locale == null ? DEFAULT_LOCALE : locale.toString());
                }).collect(Collectors.toList());

        // An empty Optional declines the request and leaves the response unwritten.
        Optional<String> responseBody = GlobalObjectMapper.serializeToJson(descriptions);
        if (!responseBody.isPresent()) {
            return true;
        }
        logger.trace("process: after calling assigneeActionHelper.getUsernames(...)");

        // Status and headers are set before the body, because writing to the output stream can
        // commit the response.
        prepareStatusAndHeaders(res);
        res.getOutputStream().write(responseBody.get().getBytes(StandardCharsets.UTF_8));
        return false;
    }

    /**
     * Sets a fixed 200 status, a UTF-8 JSON content type that matches the bytes written, headers
     * that disable caching, and a sandbox content security policy.
     */
    private void prepareStatusAndHeaders(HttpServletResponse res) {
        res.setStatus(200);
        res.setHeader("Content-Type", "application/json;charset=utf-8");
        res.setHeader("Cache-Control", "no-cache,no-store,no-transform");
        res.setHeader("Content-Security-Policy", "sandbox");
    }

    /**
     * Field visibility ANY lets a Jackson mapper serialize these private fields without getters,
     * and the field names become the JSON keys. NON_NULL drops null values such as a missing email
     * address, while the primitive booleans always appear.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final static class UserDescription {
        private final String self;
        private final String key;
        private final String name;
        private final String emailAddress;
        private final Map<String, String> avatarUrls;
        private final String displayName;
        private final boolean active;
        private final boolean deleted;
        private final String timeZone;
        private final String locale;

        public UserDescription(String self, String key, String name, String emailAddress, Map<String, String> avatarUrls, String displayName, boolean active, boolean deleted, String timeZone, String locale) {
            this.self = self;
            this.key = key;
            this.name = name;
            this.emailAddress = emailAddress;
            this.avatarUrls = avatarUrls;
            this.displayName = displayName;
            this.active = active;
            this.deleted = deleted;
            this.timeZone = timeZone;
            this.locale = locale;
        }
    }

}
