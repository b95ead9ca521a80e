/*
 * On Jira POST requests from the create-issue and comment/assign forms, works out who will be
 * assigned the issue and, when the license-optimizer settings allow, adds that user to the
 * configured access group before the request is handled. The project comes from the form's project
 * id on the create form, or from the issue id otherwise. Its project type picks which application
 * entry (service desk or software) supplies the access group, the optimized-user groups and the
 * license buffer. For service-desk projects with automatic assignment, the assignee is derived
 * from the submitted component ids; otherwise it is looked up by the submitted username. Every
 * path returns true and nothing is written to the response; the only effect is group membership.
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

import de.priritor.commons.util.StringUtil;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.helper.LicenseOptimizerProcessor;
import de.priritor.userdeactivator.servlet.filter.helper.AssigneeActionHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@UnrestrictedAccess
public class AssigneeIssuesFilter extends AbstractSingleExecutionFilter {

    private static final String FIELD_NAME_ASSIGNEE = "assignee";
    /**
     * Value the assignee field carries when 'Automatic' is chosen; for service-desk projects with
     * auto-assign enabled it switches to the component-based lookup.
     */
    private static final String AUTOMATIC_ASSIGNEE = "-1";
    private static final String FIELD_NAME_ISSUE_ID = "id";
    private static final String FIELD_NAME_PROJECT_ID = "pid";
    private static final String FIELD_NAME_COMPONENTS = "components";

    /**
     * Matched as a substring of the request URI, so any path containing one of these names
     * qualifies.
     */
    private static final String CREATE_ISSUE_FORM_NAME = "QuickCreateIssue.jspa";
    private static final String TRANSITION_ISSUE_FORM_NAME = "CommentAssignIssue.jspa";

    /**
     * Both platform flags are read once at construction from the component provider and never
     * refreshed afterwards.
     */
    private final boolean isJira;
    private final ComponentProvider cp;
    private final ProjectManager projectManager;
    private final IssueManager issueManager;
    private final UserManager userManager;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    private final LicenseOptimizerProcessor licenseOptimizerProcessor;
    private final AssigneeActionHelper assigneeActionHelper;
    private final boolean isDataCenter;
    // License buffer used instead of the configured one when not running on Data Center
    public static final int SERVER_LICENSE_BUFFER = 1;

    private static final Logger log = LoggerFactory.getLogger(AssigneeIssuesFilter.class);

    /**
     * Reads cp.ip and cp.mp immediately, so both must already be populated when this component is
     * built.
     */
    @Inject
    public AssigneeIssuesFilter(final ComponentProvider cp, final @JiraImport ProjectManager projectManager,
            final @JiraImport IssueManager issueManager, final UserManager userManager,
            final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService,
            final LicenseOptimizerProcessor licenseOptimizerProcessor, final AssigneeActionHelper assigneeActionHelper) {
        this.cp = cp;
        this.isDataCenter = cp.ip.licenseLimits.isDataCenter();
        this.isJira = cp.mp.atlasCompatApiFactory.isJiraPlatform();
        this.projectManager = projectManager;
        this.issueManager = issueManager;
        this.userManager = userManager;
        this.licenseOptimizerProcessor = licenseOptimizerProcessor;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
        this.assigneeActionHelper = assigneeActionHelper;
    }

    /**
     * Guards run in this order: Jira POST, logged-in user with a key and a name, at least one of
     * the two application entries active, form parameters present, project resolvable, assignee
     * resolvable. Only after all of them pass is the access group touched.
     */
    @Override
    protected boolean process(AtomicReference<HttpServletRequest> reqRef, HttpServletResponse res) throws IOException {
        HttpServletRequest req = reqRef.get();
        // Non-Jira platforms and non-POST requests skip straight to the final return true.
        if (isJira && "POST".equalsIgnoreCase(req.getMethod())) {
            UserProfile userProfile = userManager.getRemoteUser(req);
            // Anonymous requests, and profiles lacking a key or a username, are not handled.
            if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
                return true;
            }

            // An application counts as active only if its key is present in the running
            // configuration and its entry reports active; a missing key yields false without
            // calling get.
            boolean isLicenseOptimizerForJiraServiceManagementActive = licenseOptimizerConfigurationService
                    .getRunningConfiguration().containsKey("jira-servicedesk") && licenseOptimizerConfigurationService
                            .getRunningConfiguration().get("jira-servicedesk").isActive();
            boolean isLicenseOptimizerForJiraSoftwareActive = licenseOptimizerConfigurationService
                    .getRunningConfiguration().containsKey("jira-software") && licenseOptimizerConfigurationService
                            .getRunningConfiguration().get("jira-software").isActive();

            if (!isLicenseOptimizerForJiraServiceManagementActive && !isLicenseOptimizerForJiraSoftwareActive) {
                return true;
            }

            String assignee = reqRef.get().getParameter(FIELD_NAME_ASSIGNEE);
            String issueId = reqRef.get().getParameter(FIELD_NAME_ISSUE_ID);
            String projectId = reqRef.get().getParameter(FIELD_NAME_PROJECT_ID);
            String requestUri = reqRef.get().getRequestURI();
            // Example: a POST to .../QuickCreateIssue.jspa with pid=10000 takes the project-id
            // branch below, even if an id parameter is sent as well.
            boolean isCreateIssueModalAndContainsProjectId = requestUri.contains(CREATE_ISSUE_FORM_NAME)
                    && projectId != null;
            boolean isTransitionIssueModal = requestUri.contains(TRANSITION_ISSUE_FORM_NAME);

            // Outside the transition form, a create request needs a pid while any other request
            // needs both assignee and id. For example, a POST to an unrelated URI without an
            // assignee parameter stops here.
            if (!isTransitionIssueModal && (!requestUri.contains(CREATE_ISSUE_FORM_NAME) && (assignee == null || issueId == null)
                    || (requestUri.contains(CREATE_ISSUE_FORM_NAME) && projectId == null))) {
                return true;
            }

            // The transition form always needs both an assignee and an issue id.
            if (isTransitionIssueModal && (assignee == null || issueId == null)) {
                return true;
            }

            // When the project cannot be resolved because the issue id names no issue, or the user
            // may not assign that issue, the request continues unchanged. A non-numeric id makes
            // Long.valueOf throw NumberFormatException here.
            Project project = null;
            if (isCreateIssueModalAndContainsProjectId) {
                project = projectManager.getProjectObj(Long.valueOf(projectId));
            } else {
                MutableIssue issue = issueManager.getIssueObject(Long.valueOf(issueId));
                // The assign-permission check applies only on the issue-id path; the create path
                // resolves the project without it.
                if (issue != null && assigneeActionHelper.hasAssignIssuesPermission(issue)) {
                    project = projectManager.getProjectObj(issue.getProjectId());
                }
            }

            if (project == null) {
                if (log.isDebugEnabled()) {
                    log.debug("could not get project with id {}", StringUtil.sanitize(issueId));
                }
                return true;
            }

            // Projects of any type other than service_desk or software still reach the group step,
            // using the service-desk entry chosen below.
            boolean isJiraServiceManagementProject = project.getProjectTypeKey().getKey().equals("service_desk");
            // Auto-assign is only read when the service-desk entry is active, so get never runs on
            // a missing key.
            boolean isJsmAutoAssignIssueEnabled = isLicenseOptimizerForJiraServiceManagementActive
                    && licenseOptimizerConfigurationService.getRunningConfiguration().get("jira-servicedesk")
                            .isJsmAutoAssignIssue();
            boolean isAutomaticAssignee = false;
            UserKey assigneeUserKey = null;

            // Handle assignment for JSM based on project default components
            if ((assignee == null || assignee.equals(AUTOMATIC_ASSIGNEE)) && isJiraServiceManagementProject
                    && isJsmAutoAssignIssueEnabled) {
                // A missing or empty components parameter leaves componentIds null, and null is
                // what the helper receives.
                String[] componentParams = req.getParameterValues(FIELD_NAME_COMPONENTS);
                List<Long> componentIds = null;
                if (componentParams != null && componentParams.length > 0) {
                    componentIds = new ArrayList<>();
                    for (String componentId : componentParams) {
                        try {
                            // Non-numeric ids are skipped one by one; for example ["10001", "x"]
                            // yields [10001].
                            componentIds.add(Long.valueOf(componentId));
                        } catch (NumberFormatException e) {
                            log.debug("Invalid component ID: {}", componentId);
                        }
                    }
                }
                assigneeUserKey = assigneeActionHelper.getIssueAssigneeByComponentIds(componentIds, project);
                // Set even when no key was found, so the explicit-username lookup below is skipped
                // on this path.
                isAutomaticAssignee = true;
            }
            // If assignee was specifically set, we use this
            if (!isAutomaticAssignee && userManager.getUserProfile(assignee) != null) {
                assigneeUserKey = Objects.requireNonNull(userManager.getUserProfile(assignee)).getUserKey();
            }
            if (assigneeUserKey == null) {
                if (isAutomaticAssignee) {
                    log.debug("Assignee was set to 'Automatic' but we couldn't find any default assignee.");
                } else {
                    log.error("Could not resolve assignee userkey");
                }
                return true;
            }
            log.debug("Resolved userkey {}, isAutomaticAssignee = {} ", assigneeUserKey, isAutomaticAssignee);

            // A service-desk project is handled only through the service-desk entry, so if only
            // the software optimizer is active the request ends here.
            if (isJiraServiceManagementProject && !isLicenseOptimizerForJiraServiceManagementActive) {
                if (log.isDebugEnabled()) {
                    log.debug("License optimizer for JSM is not active.");
                }
                return true;
            }

            // Defaults to the service-desk entry. Only a software project with the software
            // optimizer active switches to jira-software, so any other project type uses the
            // service-desk settings.
            String applicationKey = "jira-servicedesk";

            boolean isJiraSoftwareProject = project.getProjectTypeKey().getKey().equals("software");
            if (isLicenseOptimizerForJiraSoftwareActive && isJiraSoftwareProject) {
                applicationKey = "jira-software";
                // For software projects, this extra switch in the jira-software entry must be on,
                // or the request passes with no group change.
                if (!licenseOptimizerConfigurationService.getRunningConfiguration().get(applicationKey)
                        .isJiraSoftwareAtlassianBug7606Fix()) {
                    log.debug("License optimizer for JSO is active, but the bugfix has been disabled.");
                    return true;
                }
            }

            // All four settings come from the single application entry chosen above.
            String accessGroup = licenseOptimizerConfigurationService.getRunningConfiguration().get(applicationKey).getAccessGroup();
            List<String> optimizedUsersGroups = licenseOptimizerConfigurationService.getRunningConfiguration().get(applicationKey)
                    .getOptimizedUsersGroups();

            Integer licenseBuffer = licenseOptimizerConfigurationService.getRunningConfiguration().get(applicationKey)
                    .getLicenseBuffer();
            boolean queryAvailableLicensesEveryMinuteOnly = licenseOptimizerConfigurationService.getRunningConfiguration()
                    .get(applicationKey).isQueryAvailableLicensesEveryMinuteOnly();

            // The assignee is added only when several conditions hold: an access group and a
            // non-empty optimized-groups list are configured, the assignee is in one of those
            // groups, and the processor reports room for another license. Group membership is
            // checked first, so license availability is never queried for users outside the
            // groups. Outside Data Center the fixed buffer of one replaces the configured buffer.
            if (accessGroup != null && optimizedUsersGroups != null && !optimizedUsersGroups.isEmpty()
                    && this.cp.ip.groupHelper.isUserInOneOfGroups(assigneeUserKey, optimizedUsersGroups)
                    && this.licenseOptimizerProcessor.canAddToAccessGroup(applicationKey,
                            isDataCenter ? licenseBuffer : SERVER_LICENSE_BUFFER, queryAvailableLicensesEveryMinuteOnly)) {
                // Add the assignee user
                this.cp.ip.groupHelper.addToGroup(assigneeUserKey, accessGroup);
            }

            // For JSM projects with assignee type 2, also add the project lead to the access group (if needed)
            if (isJiraServiceManagementProject && project.getAssigneeType() == AssigneeActionHelper.ASSIGNEE_TYPE_PROJECT_LEAD) {
                // Runs whether or not the assignee was added, so the lead can be added on its own.
                UserKey leadUserKey = new UserKey(project.getLeadUserKey());
                // Uses the same group settings as the assignee step and always asks about
                // jira-servicedesk licenses. This matches applicationKey here, because
                // service-desk projects never switch to jira-software.
                if (accessGroup != null && optimizedUsersGroups != null && !optimizedUsersGroups.isEmpty()
                        && this.cp.ip.groupHelper.isUserInOneOfGroups(leadUserKey, optimizedUsersGroups) && this.licenseOptimizerProcessor
                                .canAddToAccessGroup("jira-servicedesk", isDataCenter ? licenseBuffer : SERVER_LICENSE_BUFFER,
                                        queryAvailableLicensesEveryMinuteOnly)) {
                    // Add the lead of the project to the access group
                    log.debug("Adding project {} lead to access group", leadUserKey);
                    this.cp.ip.groupHelper.addToGroup(leadUserKey, accessGroup);
                }
            }
        }

        return true;
    }
}
