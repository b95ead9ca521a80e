/*
 * Carries one captured IssueEvent and, when execute runs, may auto-assign a newly created,
 * unassigned issue in a Jira Service Management project. The assignee comes from
 * AssigneeActionHelper. If that user belongs to one of the JSM optimized groups, is not yet in the
 * access group, and a license can be taken, the user's last activity is updated, the user is added
 * to the access group, and the issue is assigned through IssueService as its creator. Any step
 * that does not hold ends execute with at most a log entry. In observation mode the configuration
 * gate and the existing-assignee check are skipped, and the assignee is only resolved and logged.
 */
package de.priritor.userdeactivator.optimizer.listener;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.configuration.UserDeactivatorAppProperties;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.helper.LicenseOptimizerProcessor;
import de.priritor.userdeactivator.servlet.filter.helper.AssigneeActionHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Action is directly executed by EventProcessing, it needs to be completely prepared by IssueEventListener
 * before passing it to the queue in event processing so the issue can be assigned if needed for that the assignee
 * is being added to the specific access group.
 */
public class AssignUserToIssueAction implements EventAction {
    private static final Logger log = LoggerFactory.getLogger(AssignUserToIssueAction.class);

    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    private final ProjectManager projectManager;

    private final UserManager userManager;

    private final IssueService issueService;

    private final ComponentProvider cp;

    private final AssigneeActionHelper assigneeActionHelper;

    private final LicenseOptimizerProcessor licenseOptimizerProcessor;

    /**
     * Compared with the project's type key so that only JSM service projects are handled.
     */
    private static final String JSM_PROJECT_TYPE_KEY = "service_desk";

    /**
     * Fixed when the action is built, from the license limits, and decides which license buffer is
     * passed on.
     */
    private final boolean isDataCenter;

    /**
     * Buffer passed to canAddToAccessGroup when the instance is not Data Center, in place of the
     * configured one.
     */
    public static final int SERVER_LICENSE_BUFFER = 1;
    /**
     * The event this action works on; the issue and event type are read from it only when execute
     * runs.
     */
    private final IssueEvent issueEvent;

    public AssignUserToIssueAction(
            ComponentProvider cp,
            AssigneeActionHelper assigneeActionHelper,
            IssueEvent issueEvent,
            LicenseOptimizerProcessor licenseOptimizerProcessor,
            ProjectManager projectManager,
            IssueService issueService,
            UserManager jiraUserManager,
            LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.cp = cp;
        this.assigneeActionHelper = assigneeActionHelper;
        // Evaluated in the constructor, so the value reflects the moment the action was built
        // rather than the moment it runs.
        this.isDataCenter = cp.ip.licenseLimits.isDataCenter();
        this.licenseOptimizerProcessor = licenseOptimizerProcessor;
        this.projectManager = projectManager;
        this.userManager = jiraUserManager;
        this.issueService = issueService;
        this.issueEvent = issueEvent;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @Override
    public void execute() {

        // Returns unless the running configuration has an active jira-servicedesk entry with
        // auto-assign enabled; observation mode bypasses this gate entirely. The containsKey check
        // comes first, so the get calls after it never see a missing entry.
        if (!(licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("jira-servicedesk")
                        && licenseOptimizerConfigurationService
                                .getRunningConfiguration()
                                .get("jira-servicedesk")
                                .isActive()
                        && licenseOptimizerConfigurationService
                                .getRunningConfiguration()
                                .get("jira-servicedesk")
                                .isJsmAutoAssignIssue())
                && !UserDeactivatorAppProperties.isObservationMode()) {
            log.debug("Either License Optimizer is not enabled for Jira Service Management or  "
                    + "'Auto-Assign Issues Based On Component Or Project Leads' has not been enabled in the License "
                    + "Optimizer configuration page for Jira Service Management");
            return;
        }

        // Only newly created issues are handled
        final Long eventTypeId = issueEvent.getEventTypeId();
        // Every other event type ends the action here, so changes to existing issues never trigger
        // an assignment.
        if (!eventTypeId.equals(EventType.ISSUE_CREATED_ID)) {
            return;
        }

        Issue issue = issueEvent.getIssue();

        // An issue that already has an assignee is left as it is. In observation mode this check
        // is skipped, so the assignee resolution can still be observed.
        if (issue.getAssignee() != null && !UserDeactivatorAppProperties.isObservationMode()) {
            if (log.isDebugEnabled()) {
                log.debug(
                        "Issue {} is assigned to {} already.",
                        issue.getKey(),
                        issue.getAssignee().getUsername());
            }
            return;
        }

        // Only JSM service projects are handled
        final Project project = projectManager.getProjectObj(issue.getProjectId());
        // A project that cannot be found, or whose type key is not service_desk, goes to the else
        // branch and is only logged.
        if (project != null && project.getProjectTypeKey().getKey().equals(JSM_PROJECT_TYPE_KEY)) {
            // May return null; both the log line below and the later condition allow for that.
            UserKey assigneeUserKey = assigneeActionHelper.getIssueAssignee(issue, project);

            log.debug("Got assigneeUserKey {}", (assigneeUserKey == null) ? "n/a" : assigneeUserKey);

            // Observation mode stops here, after the assignee has been resolved and logged, so it
            // never changes groups or assignments.
            if (UserDeactivatorAppProperties.isObservationMode()) {
                log.debug("Development observation mode, not assigning the issue.");
                return;
            }

            // The jira-servicedesk entry is known to exist here: outside observation mode the gate
            // at the top would have returned otherwise, and observation mode returned just above.
            List<String> optimizedUsersGroups = licenseOptimizerConfigurationService
                    .getRunningConfiguration()
                    .get("jira-servicedesk")
                    .getOptimizedUsersGroups();

            String accessGroup = licenseOptimizerConfigurationService
                    .getRunningConfiguration()
                    .get("jira-servicedesk")
                    .getAccessGroup();

            // Used only on Data Center; other instances use SERVER_LICENSE_BUFFER.
            Integer licenseBuffer = licenseOptimizerConfigurationService
                    .getRunningConfiguration()
                    .get("jira-servicedesk")
                    .getLicenseBuffer();

            boolean queryAvailableLicensesEveryMinuteOnly = licenseOptimizerConfigurationService
                    .getRunningConfiguration()
                    .get("jira-servicedesk")
                    .isQueryAvailableLicensesEveryMinuteOnly();

            // The checks run in order and stop at the first failure, so the license query in
            // canAddToAccessGroup only runs for an assignee who is in an optimized group and not
            // yet in the access group. Example: on Data Center with a configured buffer of 5 the
            // call gets 5; on a server instance it gets 1, whatever is configured.
            if (accessGroup != null
                    && optimizedUsersGroups != null
                    && !optimizedUsersGroups.isEmpty()
                    && assigneeUserKey != null
                    && cp.ip.groupHelper.isUserInOneOfGroups(assigneeUserKey, optimizedUsersGroups)
                    && !cp.ip.groupHelper.isUserInGroup(assigneeUserKey, accessGroup)
                    && licenseOptimizerProcessor.canAddToAccessGroup(
                            "jira-servicedesk",
                            isDataCenter ? licenseBuffer : SERVER_LICENSE_BUFFER,
                            queryAvailableLicensesEveryMinuteOnly)) {
                // Happens before the group change, so it is recorded even if adding to the access
                // group then fails.
                assigneeActionHelper.updateUserLastActivity(assigneeUserKey);

                // The user can be added to the Access Group
                boolean hasAssigneeBeenAddedToAccessGroup =
                        cp.ip.groupHelper.addToGroup(assigneeUserKey, accessGroup);

                // If the group add fails, the issue stays unassigned.
                if (!hasAssigneeBeenAddedToAccessGroup) {
                    log.error(
                            "Assignee {} could not be added to the License Group {}, exiting.",
                            assigneeUserKey,
                            accessGroup);
                    return;
                }

                log.debug("Assignee {} was successfully added to the License Group {}", assigneeUserKey, accessGroup);

                // The Jira user is loaded by key because validateAssign takes the assignee's name.
                ApplicationUser newAssignee = userManager.getUserByKey(assigneeUserKey.getStringValue());

                if (newAssignee == null) {
                    log.error("The user for the new assignee with key {} could not be loaded", assigneeUserKey);
                    return;
                }

                // Validation and assignment are both performed as the issue's creator.
                ApplicationUser assigningUser = issue.getCreator();

                if (log.isDebugEnabled()) {
                    log.debug(
                            "User {} is about to assign {} to issue {}",
                            assigningUser.getUsername(),
                            newAssignee.getName(),
                            issue.getKey());
                }

                // IssueService needs the validation result in order to assign, so assign is only
                // called with a valid one.
                IssueService.AssignValidationResult assignValidationResult =
                        issueService.validateAssign(assigningUser, issue.getId(), newAssignee.getName());

                if (assignValidationResult.isValid()) {
                    IssueService.IssueResult assignIssueResult = issueService.assign(assigningUser, assignValidationResult);
                    // Whether assignment fails here or at validation, the failure is only logged,
                    // and the assignee stays in the access group it was just added to.
                    if (assignIssueResult.isValid()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Issue was successfully assigned to {}", newAssignee.getUsername());
                        }
                    } else {
                        if (log.isErrorEnabled()) {
                            log.error(
                                    "Failed to assign issue: {}",
                                    assignIssueResult.getErrorCollection());
                        }
                    }
                } else {
                    if (log.isErrorEnabled()) {
                        log.error(
                                "Assign Issue Validation failed: {}",
                                assignValidationResult.getErrorCollection());
                    }
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Issue {} is not for a JSM project, not trying to assign it.", issue.getKey());
            }
        }
    }
}
