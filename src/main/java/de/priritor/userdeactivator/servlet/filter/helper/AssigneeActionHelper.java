package de.priritor.userdeactivator.servlet.filter.helper;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.provider.ComponentProvider;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira helper for the assignee filters and the issue listener: finds the default assignee of an
 * issue from its component and project leads, searches the users that may be assigned in a
 * project (including optimized-group users that have no licence yet), checks browse permission of
 * the current user and records activity of users that get a licence.
 */
@JiraComponent
public class AssigneeActionHelper {
    private static final Logger log = LoggerFactory.getLogger(AssigneeActionHelper.class);

    /** Project assignee type meaning "the project lead is the default assignee". */
    public static final long ASSIGNEE_TYPE_PROJECT_LEAD = 2L;
    /**
     * Only these applications' running configurations supply optimized groups, read in this order.
     */
    private static final List<String> OPTIMIZED_APP_KEYS = Arrays.asList("jira-servicedesk", "jira-software");

    private final ComponentProvider cp;
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final JiraAuthenticationContext authContext;
    private final UserManager jiraUserManager;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    @Inject
    public AssigneeActionHelper(ComponentProvider cp,
                                @JiraImport ProjectManager projectManager,
                                @JiraImport PermissionManager permissionManager,
                                @JiraImport JiraAuthenticationContext authContext,
                                @JiraImport("jiraUserManager") UserManager jiraUserManager,
                                LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.cp = cp;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.authContext = authContext;
        this.jiraUserManager = jiraUserManager;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    /**
     * The default assignee of a created issue: the lead of the first of its components that has
     * one, else the project lead when the project's default assignee is its lead; null otherwise.
     */
    public UserKey getIssueAssignee(Issue issue, Project project) {
        // A null issue leaves only the project-lead rule.
        Collection<ProjectComponent> components = issue == null ? null : issue.getComponents();
        return getDefaultAssignee(components, project);
    }

    /**
     * Like {@link #getIssueAssignee(Issue, Project)} for an issue about to be created with the
     * given component ids (may be null) in the project.
     */
    public UserKey getIssueAssigneeByComponentIds(List<Long> componentIds, Project project) {
        List<ProjectComponent> components = new ArrayList<>();
        if (componentIds != null && project != null && project.getComponents() != null) {
            for (Long componentId : componentIds) {
                // Ids that are not components of the project are dropped, and the order of
                // componentIds decides whose lead wins.
                project.getComponents().stream()
                        .filter(component -> Objects.equals(component.getId(), componentId))
                        .findFirst()
                        .ifPresent(components::add);
            }
        }
        return getDefaultAssignee(components, project);
    }

    private UserKey getDefaultAssignee(Collection<ProjectComponent> components, Project project) {
        if (components != null) {
            for (ProjectComponent component : components) {
                // A component without a lead is skipped, and the first one with a lead decides the
                // assignee.
                if (component != null && !isBlank(component.getLead())) {
                    log.debug("Default assignee is the lead of component {}", component.getName());
                    return new UserKey(component.getLead());
                }
            }
        }
        // The null check guards the unboxing in the comparison that follows.
        if (project != null && project.getAssigneeType() != null
                && project.getAssigneeType() == ASSIGNEE_TYPE_PROJECT_LEAD
                && !isBlank(project.getLeadUserKey())) {
            log.debug("Default assignee is the lead of project {}", project.getKey());
            return new UserKey(project.getLeadUserKey());
        }
        return null;
    }

    /**
     * Records activity now for a user who was just given a licence, so the licence optimizer does
     * not take it away again at once.
     */
    public void updateUserLastActivity(UserKey userKey) {
        if (userKey != null) {
            // The activity time is wall-clock epoch milliseconds.
            cp.ip.lastActivityCache.updateLastActivity(userKey, System.currentTimeMillis());
        }
    }

    /** Whether the logged-in user may browse the project of the issue. */
    public boolean hasBrowseProjectsPermission(Issue issue) {
        // A null issue gives false without asking the permission manager.
        return issue != null
                && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, authContext.getLoggedInUser());
    }

    /** Whether the logged-in user may assign the issue. */
    public boolean hasAssignIssuesPermission(Issue issue) {
        return issue != null
                && permissionManager.hasPermission(ProjectPermissions.ASSIGN_ISSUES, issue, authContext.getLoggedInUser());
    }

    /**
     * Usernames of the active users that may be assigned in the project(s) (comma-separated keys)
     * and whose name, display name or e-mail contains the term, case-insensitively; sorted by
     * username and paged. Includes users in an optimized group who have no licence yet.
     */
    public Collection<String> getUsernames(String term, String projectKeys, int maxResults, int startAt) {
        return getUsernames(term, projectKeys, maxResults, startAt, true);
    }

    /**
     * As {@link #getUsernames(String, String, int, int)}; with includeOptimizedGroupUsers false
     * only users with browse permission in the project are returned.
     */
    public Set<String> getUsernames(String term, String projectKeys, int maxResults, int startAt,
                                    boolean includeOptimizedGroupUsers) {
        // A blank term is allowed and matches every user; a maxResults of zero or less returns
        // nothing.
        if (term == null || projectKeys == null || maxResults <= 0) {
            return Collections.emptySet();
        }
        // Keys are trimmed, and empty or unknown keys are dropped: "ABC, ,XYZ" gives ABC and XYZ.
        final List<Project> projects = Arrays.stream(projectKeys.split(","))
                .map(String::trim)
                .filter(key -> !key.isEmpty())
                .map(projectManager::getProjectObjByKey)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (projects.isEmpty()) {
            return Collections.emptySet();
        }
        // Without optimized groups, only browse permission makes a user assignable.
        final List<String> optimizedGroups = includeOptimizedGroupUsers ? getOptimizedGroups() : Collections.emptyList();
        final String needle = term.trim().toLowerCase(Locale.ROOT);

        final List<AtlasUser> candidates;
        try {
            final CancelHandle cancelHandle = new SimpleCancelHandle();
            // All active users are fetched as one page and filtered in memory, so each call grows
            // with the number of active users.
            final UserSearchResult searchResult = cp.mp.atlasUserAdapter.search(
                    SearchFilter.builder().activityState(true).build(), SortBy.name(), cancelHandle);
            // Entries without a user are skipped.
            candidates = searchResult.retrievePage(0, searchResult.size()).stream()
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any search failure is logged and yields an empty result instead of reaching the
            // caller.
            log.error("Could not search the assignable users", e);
            return Collections.emptySet();
        }

        // Users are filtered before paging, so startAt and maxResults count matching usernames
        // only. For example, startAt 20 with maxResults 10 gives the 21st to 30th match in
        // case-insensitive order.
        return candidates.stream()
                .filter(user -> matches(user, needle))
                .filter(user -> isAssignable(user, projects, optimizedGroups))
                .map(AtlasUser::getName)
                .filter(Objects::nonNull)
                .distinct()
                .sorted(Comparator.comparing((String name) -> name.toLowerCase(Locale.ROOT)))
                .skip(Math.max(0, startAt))
                .limit(maxResults)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * An empty needle matches every user.
     */
    private static boolean matches(AtlasUser user, String needle) {
        if (needle.isEmpty()) {
            return true;
        }
        return containsIgnoreCase(user.getName(), needle)
                || containsIgnoreCase(user.get("ATTR_FULLNAME").orElse(null), needle)
                || containsIgnoreCase(user.get("ATTR_EMAIL").orElse(null), needle);
    }

    private static boolean containsIgnoreCase(String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    private boolean isAssignable(AtlasUser user, List<Project> projects, List<String> optimizedGroups) {
        // A user without a key cannot be checked and is never assignable.
        final Optional<String> userKey = user.get("ATTR_USER_KEY");
        if (!userKey.isPresent()) {
            return false;
        }
        final ApplicationUser applicationUser = jiraUserManager.getUserByKey(userKey.get());
        // The user must be able to browse every listed project, not just one of them.
        if (applicationUser != null && projects.stream().allMatch(project ->
                permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, applicationUser))) {
            return true;
        }
        // Otherwise, membership in an optimized group is enough, even without a licence or browse
        // permission.
        return !optimizedGroups.isEmpty()
                && cp.ip.groupHelper.isUserInOneOfGroups(new UserKey(userKey.get()), optimizedGroups);
    }

    /** The optimized groups of the active JSM and Jira Software licence-optimizer configurations. */
    private List<String> getOptimizedGroups() {
        // The linked set drops groups shared by both applications and keeps first-seen order.
        final Set<String> groups = new LinkedHashSet<>();
        final Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> running =
                licenseOptimizerConfigurationService.getRunningConfiguration();
        if (running == null) {
            return Collections.emptyList();
        }
        for (String appKey : OPTIMIZED_APP_KEYS) {
            final LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration configuration = running.get(appKey);
            // Inactive configurations contribute no groups.
            if (configuration != null && configuration.isActive() && configuration.getOptimizedUsersGroups() != null) {
                groups.addAll(configuration.getOptimizedUsersGroups());
            }
        }
        return new ArrayList<>(groups);
    }

    private static boolean isBlank(String value) {
        // A whitespace-only value counts as blank.
        return value == null || value.trim().isEmpty();
    }
}
