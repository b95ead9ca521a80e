/*
 * Handles Jira POST requests that add a comment to an issue. When the comment mentions users with
 * [~name] markup, it adds eligible mentioned users to the access group configured for
 * jira-servicedesk. process continues only if there is an authenticated remote user and the
 * jira-servicedesk running configuration exists, is active and has its
 * isJsmAtlassianNotificationBugfix flag set. It then resolves the issue from the request path,
 * checks browse permission and the service_desk project type, and reads the JSON body. It passes
 * the comment text to extractMentionedUsernames and checks each resulting user's groups and
 * license room. Every path through process returns true.
 */
package de.priritor.userdeactivator.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.commons.util.StringUtil;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.helper.LicenseOptimizerProcessor;
import de.priritor.userdeactivator.servlet.filter.helper.AssigneeActionHelper;
import de.priritor.userdeactivator.servlet.util.CompatibilityRequestWrapper;
import de.priritor.userdeactivator.servlet.util.RestReadingServletRequest;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ComponentProvider cp supplies the platform check, license limits, group helper and the user
 * manager used to resolve mentioned usernames.
 */
@JiraComponent
@UnrestrictedAccess
public class AddMentionedUsersToLicenseGroupFilter extends AbstractSingleExecutionFilter {
    private static final String REST_API_ISSUE_COMMENT_PREFIX = "/rest/api/2/issue/";
    private static final String SERVICE_DESK_PROJECT_TYPE_KEY = "service_desk";
    /**
     * Read once at construction. When it is false, process does no work for any request.
     */
    private final boolean isJira;
    private final ComponentProvider cp;
    private final AssigneeActionHelper assigneeActionHelper;
    private final ProjectManager projectManager;
    private final IssueManager issueManager;
    private final UserManager userManager;
    private final LicenseOptimizerProcessor licenseOptimizerProcessor;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    /**
     * Also fixed at construction. It decides whether the configured license buffer or
     * LicenseOptimizerProcessor.SERVER_LICENSE_BUFFER is passed to canAddToAccessGroup.
     */
    private final boolean isDataCenter;

    private static final Logger logger = LoggerFactory.getLogger(AddMentionedUsersToLicenseGroupFilter.class);

    @Inject
    public AddMentionedUsersToLicenseGroupFilter(
            final ComponentProvider cp,
            final AssigneeActionHelper assigneeActionHelper,
            @JiraImport ProjectManager projectManager,
            @JiraImport IssueManager issueManager,
            UserManager userManager,
            LicenseOptimizerConfigurationService licenseOptimizerConfigurationService,
            LicenseOptimizerProcessor licenseOptimizerProcessor) {
        this.cp = cp;
        this.assigneeActionHelper = assigneeActionHelper;
        this.isJira = cp.mp.atlasCompatApiFactory.isJiraPlatform();
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.issueManager = issueManager;
        this.isDataCenter = cp.ip.licenseLimits.isDataCenter();
        this.licenseOptimizerProcessor = licenseOptimizerProcessor;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @Override
    protected boolean process(final AtomicReference<HttpServletRequest> reqRef, final HttpServletResponse res)
            throws IOException {
        final HttpServletRequest req = reqRef.get();
        UserProfile userProfile = userManager.getRemoteUser(req);

        // Anonymous requests, and profiles without a key or username, pass through without any
        // group change.
        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            return true;
        }

        if (isJira && "POST".equalsIgnoreCase(req.getMethod())) {
            // These are declared unassigned and assigned exactly once further down. That keeps
            // them effectively final, so the forEach lambda can capture them.
            String accessGroup;
            List<String> optimizedUsersGroups;
            Integer licenseBuffer;
            boolean queryAvailableLicensesEveryMinuteOnly;

            // If the jira-servicedesk entry is missing, inactive or lacks the
            // isJsmAtlassianNotificationBugfix flag, the request falls through to the final return
            // untouched.
            if (licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-servicedesk")
                    && licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").isActive()
                    && licenseOptimizerConfigurationService
                            .getRunningConfiguration()
                            .get("jira-servicedesk")
                            .isJsmAtlassianNotificationBugfix()) {
                // Removing the context path lets the prefix search work under any deployment path.
                // For example, URI /jira/rest/api/2/issue/10001/comment with context /jira gives
                // /rest/api/2/issue/10001/comment.
                String restEndpointPath =
                        req.getRequestURI().substring(req.getContextPath().length());
                // Takes the text between the issue prefix and "/comment", which is "10001" in the
                // example above. The path must contain both markers, in that order.
                String issueId = restEndpointPath.substring(
                        restEndpointPath.indexOf(REST_API_ISSUE_COMMENT_PREFIX) + REST_API_ISSUE_COMMENT_PREFIX
                                .length(),
                        restEndpointPath.indexOf("/comment"));

                // The segment is parsed as a numeric id. An issue key such as "ABC-1" is not a
                // number and is looked up as a key instead.
                MutableIssue issue;
                try {
                    issue = issueManager.getIssueObject(Long.valueOf(issueId));
                } catch (NumberFormatException e) {
                    issue = issueManager.getIssueObject(issueId);
                }

                // Permission is checked before the body is read, so issues the current user cannot
                // browse never lead to group changes.
                if (issue == null || !assigneeActionHelper.hasBrowseProjectsPermission(issue)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Issue is null or use has no project permission");
                    }
                    return true;
                }

                Project project = projectManager.getProjectObj(issue.getProjectId());
                if (project == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Could not get project with id {}", issue.getProjectId());
                    }
                    return true;
                }

                // Only service_desk projects qualify. Other project types return without the body
                // being read.
                if (!project.getProjectTypeKey().getKey().equals(SERVICE_DESK_PROJECT_TYPE_KEY)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                "Project with id {} is not a service desk project, nothing to do for us here",
                                StringUtil.sanitize(issueId));
                    }
                    return true;
                }

                try {
                    // The request is wrapped twice and the wrapper is stored back into reqRef. The
                    // caller therefore continues with the same wrapper whose reader is consumed on
                    // the following lines.
                    HttpServletRequestWrapper wrappedRequest = new RestReadingServletRequest(reqRef.get());

                    wrappedRequest = new CompatibilityRequestWrapper(wrappedRequest);

                    reqRef.set(wrappedRequest);

                    // Lines are joined without separators and then trimmed. Any body that does not
                    // start with { and end with } is ignored.
                    String body = reqRef.get().getReader().lines().collect(Collectors.joining());

                    body = body.trim();

                    if (body.startsWith("{") && body.endsWith("}")) {
                        Optional<JsonNode> jsonNode = GlobalObjectMapper.deserializeFromJson(body);

                        if (jsonNode.isPresent()) {
                            // Only the "body" field of the JSON object is scanned. The contains
                            // check skips extraction for comments that have no mention marker.
                            String commentBody = jsonNode.get().get("body").asText();

                            if (commentBody != null && commentBody.contains("[~")) {
                                List<String> usernames = extractMentionedUsernames(commentBody);

                                if (!usernames.isEmpty()) {
                                    // The settings are read only when at least one mention was
                                    // found. The same values apply to every mentioned user in the
                                    // loop.
                                    accessGroup = licenseOptimizerConfigurationService
                                            .getRunningConfiguration().get("jira-servicedesk").getAccessGroup();
                                    optimizedUsersGroups = licenseOptimizerConfigurationService
                                            .getRunningConfiguration().get("jira-servicedesk").getOptimizedUsersGroups();
                                    licenseBuffer = licenseOptimizerConfigurationService
                                            .getRunningConfiguration().get("jira-servicedesk").getLicenseBuffer();
                                    queryAvailableLicensesEveryMinuteOnly = licenseOptimizerConfigurationService
                                            .getRunningConfiguration()
                                            .get("jira-servicedesk")
                                            .isQueryAvailableLicensesEveryMinuteOnly();

                                    // Names that resolve to no profile are dropped. The conditions
                                    // short-circuit, so canAddToAccessGroup is called only for
                                    // users who have a key and belong to an optimized-users group.
                                    // On Server the fixed SERVER_LICENSE_BUFFER replaces the
                                    // configured buffer.
                                    usernames.stream()
                                            .map(cp.sp.userManager::getUserProfile)
                                            .filter(Objects::nonNull)
                                            .forEach(up -> {
                                                UserKey userKey = up.getUserKey();
                                                if (accessGroup != null
                                                        && optimizedUsersGroups != null
                                                        && !optimizedUsersGroups.isEmpty()
                                                        && userKey != null
                                                        && cp.ip.groupHelper.isUserInOneOfGroups(
                                                                userKey, optimizedUsersGroups)
                                                        && licenseOptimizerProcessor.canAddToAccessGroup(
                                                                "jira-servicedesk",
                                                                isDataCenter ? licenseBuffer : LicenseOptimizerProcessor.SERVER_LICENSE_BUFFER,
                                                                queryAvailableLicensesEveryMinuteOnly)) {
                                                    cp.ip.groupHelper.addToGroup(
                                                            userKey,
                                                            accessGroup);

                                                    // Last activity is updated only for users who were
                                                    // just added to the access group.
                                                    assigneeActionHelper.updateUserLastActivity(userKey);
                                                }
                                            });
                                }
                            }
                        }
                    }

                    return true;
                } catch (IOException e) {
                    // A failure while reading the body is swallowed, and the request still passes
                    // on.
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Extracts all user mentions from the provided text. In Jira, mentions are stored
     * as {@code [~username]} in the comment body.
     *
     * @param input The comment body treated as the text to scan for mentions.
     * @return A list of usernames (the segment inside {@code [~...]}) mentioned in the text. Returns an empty
     * list if no mentions are found.
     */
    private static List<String> extractMentionedUsernames(String input) {
        List<String> results = new ArrayList<>();
        int length = input.length();
        int i = 0;

        // Scans left to right for the two-character marker [~ and collects everything up to the
        // next ]. For "hi [~alice] and [~bob" the result is [alice], because the unclosed [~bob
        // finds no ]. "[~]" yields an empty name, and repeated mentions are kept as duplicates.
        while (i < length) {
            if (i + 1 < length
                    && input.charAt(i) == '[' // scanning for possible JIRA mention marker
                    && input.charAt(i + 1) == '~') {
                int start = i + 2;
                int end = start;

                while (end < length && input.charAt(end) != ']') {
                    end++;
                }

                if (end < length && input.charAt(end) == ']') {
                    results.add(input.substring(start, end));
                    // Scanning resumes after the closing bracket, so a marker inside a mention is
                    // not rescanned. For example, "[~a[~b]" yields the single name "a[~b".
                    i = end + 1;
                } else {
                    // No ] follows this marker, so scanning moves on by one character. Any later
                    // marker will also find no ].
                    i++;
                }
            } else {
                i++;
            }
        }

        return results;
    }
}
