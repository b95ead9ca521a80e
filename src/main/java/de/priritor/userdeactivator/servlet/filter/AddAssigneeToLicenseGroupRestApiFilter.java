/*
 * Watches Jira REST assignee changes sent as PUT to /rest/api/2/issue/{key}/assignee and adds the
 * new assignee to a license access group. The issue key comes from the path, and the issue is
 * checked for the two permissions and for a service desk project type. The request is then
 * wrapped, and the wrapper is stored back into the reference so the base class forwards it down
 * the chain. Only after that is the JSON body read for its "name" field. The group logic matches
 * the form-based assignee filter, and every path returns true, so the request is never blocked.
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
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
@JiraComponent
public class AddAssigneeToLicenseGroupRestApiFilter extends AbstractSingleExecutionFilter {

    /**
     * The prefix and suffix bracket the issue key in the path, so the path must both start and end
     * with them.
     */
    private static final String REST_API_ISSUE_PREFIX = "/rest/api/2/issue/";
    private static final String ASSIGNEE_SUFFIX = "/assignee";
    private static final String SERVICE_DESK_PROJECT_TYPE_KEY = "service_desk";

    private final boolean isJira;
    private final ComponentProvider cp;
    private final AssigneeActionHelper assigneeActionHelper;
    private final ProjectManager projectManager;
    private final IssueManager issueManager;
    private final UserManager userManager;
    private final LicenseOptimizerProcessor licenseOptimizerProcessor;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    private final boolean isDataCenter;

    private static final Logger logger = LoggerFactory.getLogger(AddAssigneeToLicenseGroupRestApiFilter.class);

    @Inject
    public AddAssigneeToLicenseGroupRestApiFilter(
            final ComponentProvider cp,
            final AssigneeActionHelper assigneeActionHelper,
            final @JiraImport ProjectManager projectManager,
            final @JiraImport IssueManager issueManager,
            final UserManager userManager,
            final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService,
            final LicenseOptimizerProcessor licenseOptimizerProcessor
    ) {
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
    protected boolean process(final AtomicReference<HttpServletRequest> reqRef, final HttpServletResponse res) throws IOException {
        final HttpServletRequest req = reqRef.get();

        final UserProfile userProfile = userManager.getRemoteUser(req);

        if (userProfile == null
                || userProfile.getUserKey() == null
                || userProfile.getUsername() == null) {
            return true;
        }

        // Only PUT is handled; other methods on the same URL, such as GET, pass straight through.
        if (!isJira || !"PUT".equalsIgnoreCase(req.getMethod())) {
            return true;
        }

        if (!licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-servicedesk") ||
                !licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").isActive()) {
            return true;
        }

        // Strips the context path: with URI "/jira/rest/api/2/issue/SD-12/assignee" and context
        // "/jira" the result is "/rest/api/2/issue/SD-12/assignee".
        final String restEndpointPath = req.getRequestURI().substring(req.getContextPath().length());

        if (!restEndpointPath.startsWith(REST_API_ISSUE_PREFIX) || !restEndpointPath.endsWith(ASSIGNEE_SUFFIX)) {
            return true;
        }

        // The prefix is 18 characters and the suffix 9, so for "/rest/api/2/issue/SD-12/assignee"
        // (length 32) this is substring(18, 23), giving "SD-12". The path
        // "/rest/api/2/issue//assignee" gives an empty key, which is handled below.
        final String issueKey = restEndpointPath.substring(REST_API_ISSUE_PREFIX.length(), restEndpointPath.length() - ASSIGNEE_SUFFIX.length());

        if (issueKey.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Issue key is empty");
            }
            return true;
        }

        // Looks the issue up by the key from the path, so an issue id written in the key position
        // is not found here and the request passes through.
        final MutableIssue issue = issueManager.getIssueByCurrentKey(issueKey);

        if (issue == null || !assigneeActionHelper.hasBrowseProjectsPermission(issue)
                || !assigneeActionHelper.hasAssignIssuesPermission(issue)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Issue is null or user has no project permission");
            }
            return true;
        }

        final Project project = projectManager.getProjectObj(issue.getProjectId());

        if (project == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not get project with id {}", issue.getProjectId());
            }
            return true;
        }

        // The key is sanitized before logging because it comes straight from the request path.
        if (!project.getProjectTypeKey().getKey().equals(SERVICE_DESK_PROJECT_TYPE_KEY)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Project with key {} is not a service desk project, nothing to do for us here", StringUtil.sanitize(issueKey));
            }
            return true;
        }

        // Read body: {"name":"username"}
        try {
            // Wrapping happens only after all issue and project checks pass, so the other requests
            // reach the chain unwrapped. The wrapper is set in the reference before reading, so
            // the base class forwards the wrapper, not the original request.
            HttpServletRequestWrapper wrappedRequest = new RestReadingServletRequest(reqRef.get());
            wrappedRequest = new CompatibilityRequestWrapper(wrappedRequest);
            reqRef.set(wrappedRequest);
            // Joins all lines with no separator and trims, so a multi-line JSON object becomes one
            // string.
            final String body = reqRef.get().getReader().lines().collect(Collectors.joining()).trim();

            // A quick shape test: only a body that looks like a JSON object is parsed, so arrays,
            // bare strings and an empty body skip processing.
            if (!body.startsWith("{") || !body.endsWith("}")) {
                return true;
            }

            // An empty Optional ends processing without any group change.
            final Optional<JsonNode> jsonNode = GlobalObjectMapper.deserializeFromJson(body);
            if (!jsonNode.isPresent()) {
                return true;
            }

            // A payload without "name", or with "name": null, is ignored, so bodies that identify
            // the user some other way never add anyone.
            final JsonNode nameNode = jsonNode.get().get("name");
            if (nameNode == null || nameNode.isNull()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No 'name' field in assignee payload");
                }
                return true;
            }

            // asText returns the text form of non-string nodes, so {"name": 5} yields "5" and is
            // looked up as a username.
            final String assigneeUsername = nameNode.asText();

            if (assigneeUsername == null || assigneeUsername.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Assignee username is null or empty");
                }
                return true;
            }

            final UserProfile assigneeProfile = userManager.getUserProfile(assigneeUsername);

            if (assigneeProfile == null) {
                if (logger.isDebugEnabled()) {
                    // The username comes from the request body, so it is sanitized before logging.
                    logger.debug("UserProfile for assignee '{}' is null", StringUtil.sanitize(assigneeUsername));
                }
                return true;
            }

            // The key can be null; the check below then skips the group change.
            final UserKey userKey = assigneeProfile.getUserKey();

            final String accessGroup = licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").getAccessGroup();
            final List<String> optimizedUsersGroups = licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").getOptimizedUsersGroups();
            final Integer licenseBuffer = licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").getLicenseBuffer();
            final boolean queryAvailableLicensesEveryMinuteOnly = licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk").isQueryAvailableLicensesEveryMinuteOnly();

            // All conditions must hold: an access group is set, the optimized group list is
            // non-empty, the user has a key, and the user belongs to at least one optimized group.
            if (accessGroup != null && optimizedUsersGroups != null && !optimizedUsersGroups.isEmpty() && userKey != null &&
                    cp.ip.groupHelper.isUserInOneOfGroups(userKey, optimizedUsersGroups)) {
                // On Data Center the configured licenseBuffer is passed; on Server the fixed
                // SERVER_LICENSE_BUFFER replaces it.
                if (licenseOptimizerProcessor.canAddToAccessGroup("jira-servicedesk", (isDataCenter ? licenseBuffer : LicenseOptimizerProcessor.SERVER_LICENSE_BUFFER), queryAvailableLicensesEveryMinuteOnly)) {
                    cp.ip.groupHelper.addToGroup(userKey, accessGroup);
                    // Activity is updated only after the group add, for users who actually gained
                    // access.
                    assigneeActionHelper.updateUserLastActivity(userKey);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Added assignee '{}' to license group '{}'", StringUtil.sanitize(assigneeUsername), StringUtil.sanitize(accessGroup));
                    }
                }
            }
        } catch (final IOException e) {
            // Reading the body failed, do nothing
        }

        // Only IOException is caught here; any other exception from parsing or lookups reaches the
        // base class, which logs it and still continues the chain.
        return true;
    }
}
