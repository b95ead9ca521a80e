/*
 * Answers GET user-search requests that carry a username search term and exactly one project key,
 * replacing the response with its own JSON list of assignable users. It only does so on a Jira
 * platform whose major version is 11 or later, when the running configuration has an active
 * "jira-servicedesk" entry, and when the project is of the service desk type and the caller may
 * browse it. process runs these checks in order and returns true at the first one that fails,
 * leaving the response untouched. It returns false only after writing a 200 response, built from
 * the usernames that AssigneeActionHelper.getUsernames returns, each resolved to a profile and
 * mapped into a UserDescription. All fields are set once in the constructor.
 */
package de.priritor.userdeactivator.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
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

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

/**
 * process itself declines requests without a resolved remote user and requests from users who lack
 * browse permission on the project.
 */
@JiraComponent
@UnrestrictedAccess
public class AssignableActionJsm11MultiProjectFilter extends AbstractSingleExecutionFilter {
    private static final String FIELD_NAME_USERNAME = "username";
    private static final String FIELD_NAME_PROJECT_KEYS = "projectKeys";
    private static final String FIELD_NAME_MAX_RESULTS = "maxResults";
    private static final String FIELD_NAME_START_AT = "startAt";
    /**
     * Appended to the canonical base URL and the username to form each entry's self link; username
     * agent1 gives the base URL followed by /rest/api/2/user?username=agent1.
     */
    private static final String SELF_PATH_PREFIX = "/rest/api/2/user?username=";
    /**
     * Used when the locale resolver returns null for a user.
     */
    private static final String DEFAULT_LOCALE = "en_US";
    /**
     * Compared with the project's type key; any other type leaves the request alone.
     */
    private static final String JSM_PROJECT_TYPE_KEY = "service_desk";

    /**
     * Lowest major version accepted by isJiraPlatform11OrLater; "10.3.1" has major 10 and is
     * declined.
     */
    private static final int JIRA_PLATFORM_VERSION_WITH_NEW_ENDPOINT = 11;
    /**
     * Page size used when the request has no maxResults parameter.
     */
    private static final int DEFAULT_MAX_RESULTS = 100;

    /**
     * Each size n becomes an avatarUrls entry keyed "nxn", so every user gets four links: 16x16,
     * 24x24, 32x32 and 48x48.
     */
    private static final Set<Integer> AVATAR_SIZES = new HashSet<>(Arrays.asList(16, 24, 32, 48));

    /**
     * Read once at construction; when false, process declines every request.
     */
    private final boolean isJira;
    private final ComponentProvider cp;
    private final AssigneeActionHelper assigneeActionHelper;
    private final JiraAuthenticationContext authContext;
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    private final UserManager userManager;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    private static final Logger logger = LoggerFactory.getLogger(AssignableActionJsm11MultiProjectFilter.class);

    /**
     * Stores the injected collaborators and asks the platform factory once whether this is Jira;
     * nothing else is computed here.
     */
    @Inject
    public AssignableActionJsm11MultiProjectFilter(@Nonnull ComponentProvider cp, @Nonnull AssigneeActionHelper assigneeActionHelper, @Nonnull @JiraImport ProjectManager projectManager, @Nonnull @JiraImport JiraAuthenticationContext authContext, @Nonnull @JiraImport PermissionManager permissionManager, @Nonnull UserManager userManager, @Nonnull LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.cp = cp;
        this.assigneeActionHelper = assigneeActionHelper;
        this.isJira = cp.mp.atlasCompatApiFactory.isJiraPlatform();
        this.projectManager = projectManager;
        this.authContext = authContext;
        this.permissionManager = permissionManager;
        this.userManager = userManager;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    /**
     * The checks run in a fixed order, and each one returns true without writing anything. The
     * response is touched only after every check has passed and serialization has succeeded.
     */
    @Override
    protected boolean process(@Nonnull AtomicReference<HttpServletRequest> reqRef, @Nonnull HttpServletResponse res) throws IOException {

        logger.trace("process: before checking user requesting the search");
        HttpServletRequest req = reqRef.get();
        // A missing remote user, or a profile without a key or username, declines the request
        // before any other lookup is made.
        UserProfile userProfile = userManager.getRemoteUser(req);

        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            return true;
        }
        logger.trace("process: after checking user requesting the search");

        // fail fast when intercepting wrong request
        if (!isJira || !"GET".equalsIgnoreCase(req.getMethod())) {
            // Placed before the version check, so non-GET requests never parse the platform
            // version.
            return true;
        }

        if (!isJiraPlatform11OrLater()) {
            logger.debug("Not running on Jira 11+, skipping {}", getFilterName());
            return true;
        }

        logger.trace("process: before checking for whether LO is enabled for JSM");
        // The map must contain a "jira-servicedesk" entry and that entry must be active.
        // containsKey is tested first because get would otherwise return null, and calling
        // isActive on it would throw.
        if (!licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-servicedesk")
            || !licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").isActive()) {
            return true;
        }
        logger.trace("process: after checking for whether LO is enabled for JSM");

        // Only the single-project case (Create screen) is overridden.
        List<String> projectKeys = extractProjectKeys(req);
        // Keys are counted across repeated and comma-separated parameters. projectKeys=SD,SD
        // yields two keys and is declined, while projectKeys=SD, yields one and goes on.
        if (projectKeys.size() != 1) {
            logger.debug("Expected exactly one project key (Create-screen usage), got {} - skipping override.",
                    projectKeys.size());
            return true;
        }

        String projectKey = projectKeys.get(0);
        // An unknown key resolves to null and declines the request.
        Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            logger.debug("Project with key {} could not be resolved.", projectKey);
            return true;
        }

        if (!JSM_PROJECT_TYPE_KEY.equals(project.getProjectTypeKey().getKey())) {
            logger.debug("Project {} is not a service desk project, won't overwrite assignee picker.", projectKey);
            return true;
        }

        // Only answer for users who may browse the project, so user accounts are not exposed to others.
        if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, authContext.getLoggedInUser())) {
            logger.debug("User {} has no permission to browse project {}.", userProfile.getUsername(), projectKey);
            return true;
        }

        // A missing or whitespace-only search term declines the request.
        String userSearchTerm = req.getParameter(FIELD_NAME_USERNAME);

        if (userSearchTerm == null || userSearchTerm.trim().isEmpty()) {
            return true;
        }

        int startAt;
        int maxResults;
        // Absent parameters fall back to 0 and DEFAULT_MAX_RESULTS. A non-integer value such as
        // startAt=abc throws NumberFormatException and declines the request; parsed values are
        // passed on as they are.
        try {
            startAt = Optional.ofNullable(req.getParameter(FIELD_NAME_START_AT))
                    .map(Integer::parseInt)
                    .orElse(0);
            maxResults = Optional.ofNullable(req.getParameter(FIELD_NAME_MAX_RESULTS))
                    .map(Integer::parseInt)
                    .orElse(DEFAULT_MAX_RESULTS);
        } catch (NumberFormatException e) {
            logger.warn("Incorrect format of pagination parameters. Start at: {}, max results: {}",
                    req.getParameter(FIELD_NAME_START_AT),
                    req.getParameter(FIELD_NAME_MAX_RESULTS));
            return true;
        }

        logger.trace("process: before calling assigneeActionHelper.getUsernames(...)");

        // Built once per request, so every entry's self link shares the same canonical base.
        String selfPathPrefix = cp.sp.applicationProperties.getBaseUrl(UrlMode.CANONICAL) + SELF_PATH_PREFIX;
        // Usernames whose profile lookup returns null are dropped, so the list can be shorter than
        // what the helper returned.
        List<UserDescription> descriptions = assigneeActionHelper
                .getUsernames(userSearchTerm, project.getKey(), maxResults, startAt, true)
                .stream()
                .map(cp.sp.userManager::getUserProfile)
                .filter(Objects::nonNull)
                .map(up -> {
                    Locale locale = cp.sp.localeResolver.getLocale(up.getUserKey());
                    TimeZone timeZone = cp.sp.timeZoneManager.getUserTimeZone(up.getUserKey());
                    // The avatar map comes from Collectors.toMap, which would throw on duplicate
                    // keys, but each size in the set is distinct. active and deleted are fixed at
                    // true and false for every entry. A null locale falls back to en_US.
                    return new UserDescription(
                            selfPathPrefix + up.getUsername(),
                            up.getUserKey().getStringValue(),
                            up.getUsername(),
                            up.getEmail(),
                            AVATAR_SIZES.stream().collect(Collectors.toMap(
                                    size -> size + "x" + size,
                                    size -> up.getProfilePictureUri(size, size).toString())),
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

        // This is the only path that returns false, and it is reached only after the body has been
        // written.
        return false;
    }

    /**
     * Collects the project keys from all projectKeys parameters. Empty values
     * are filtered out so only real selections are counted.
     */
    @Nonnull
    private List<String> extractProjectKeys(@Nonnull HttpServletRequest req) {
        // getParameterValues returns null when the parameter is absent, which gives an empty list
        // and so a declined request.
        String[] raw = req.getParameterValues(FIELD_NAME_PROJECT_KEYS);
        if (raw == null || raw.length == 0) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        // Each value is split on commas, trimmed, and empty pieces are dropped. Values "A" and "
        // B, ,C" give [A, B, C]; duplicates are kept and counted.
        for (String value : raw) {
            if (value != null) {
                // defensively split comma-separated lists as well
                Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(result::add);
            }
        }
        return result;
    }

    /**
     * Takes the text before the first dot as the major version, so "11.0.2" gives 11 and true. A
     * null or empty version, a non-numeric major such as "x.1", or a string of only dots (which
     * splits into an empty array and raises IndexOutOfBoundsException) each return false.
     */
    private boolean isJiraPlatform11OrLater() {
        try {
            String fullVersion = cp.mp.atlasCompatApiFactory.getPlatformApplicationVersion();
            if (fullVersion == null || fullVersion.isEmpty()) {
                return false;
            }
            String[] versionParts = fullVersion.split("\\.");
            int major = Integer.parseInt(versionParts[0]);
            return major >= JIRA_PLATFORM_VERSION_WITH_NEW_ENDPOINT;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            logger.debug("Could not parse Jira platform version, skipping {}", getFilterName(), e);
            return false;
        }
    }

    /**
     * Sets a fixed 200 status, a UTF-8 JSON content type that matches the bytes process writes,
     * headers that disable caching, and a sandbox content security policy.
     */
    private void prepareStatusAndHeaders(@Nonnull HttpServletResponse res) {
        res.setStatus(200);
        res.setHeader("Content-Type", "application/json;charset=utf-8");
        res.setHeader("Cache-Control", "no-cache,no-store,no-transform");
        res.setHeader("Content-Security-Policy", "sandbox");
    }


    /**
     * Field visibility ANY lets a Jackson mapper serialize these private fields without getters,
     * and the field names become the JSON keys. NON_NULL omits null values such as a missing email
     * address; the two booleans are primitives and always appear.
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

        UserDescription(String self, String key, String name, String emailAddress,
                        Map<String, String> avatarUrls, String displayName, boolean active,
                        boolean deleted, String timeZone, String locale) {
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
