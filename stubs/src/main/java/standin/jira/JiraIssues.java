/*
 * Stand-in for Jira's project and issue services (ProjectManager, IssueManager, IssueService):
 * the projects and issues of JiraData in memory. Assigning an issue and creating one are logged
 * through HostData.record.
 */
package standin.jira;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.HostData;

public final class JiraIssues {
    private JiraIssues() {
    }

    public static final class Projects implements ProjectManager {
        private final JiraData jira;

        public Projects(JiraData jira) {
            this.jira = jira;
        }

        @Override
        public Project getProjectObj(Long id) {
            return jira.project(id);
        }

        @Override
        public Project getProjectObjByKey(String projectKey) {
            return jira.projectByKey(projectKey);
        }

        @Override
        public Project getProjectByCurrentKey(String projectKey) {
            return jira.projectByKey(projectKey);
        }
    }

    public static final class Issues implements IssueManager {
        final JiraData jira;

        public Issues(JiraData jira) {
            this.jira = jira;
        }

        @Override
        public MutableIssue getIssueObject(Long id) {
            return jira.issue(id);
        }

        @Override
        public MutableIssue getIssueObject(String key) {
            return jira.issueByKey(key);
        }

        @Override
        public MutableIssue getIssueByCurrentKey(String key) {
            return jira.issueByKey(key);
        }

        /** Creates an unassigned issue in the project, reported and created by the user. */
        synchronized JiraData.JiraIssue create(String projectKey, String summary, String reporterName) {
            JiraData.JiraProject project = jira.projectByKey(projectKey);
            if (project == null) {
                throw new IllegalArgumentException("Unknown project " + projectKey);
            }
            HostData.User reporter = jira.host.data.user(reporterName)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown user " + reporterName));
            long id = jira.issues.stream().mapToLong(i -> i.id).max().orElse(10000L) + 1;
            String prefix = project.key + "-";
            long number = jira.issues.stream().filter(i -> i.key.startsWith(prefix))
                    .mapToLong(i -> Long.parseLong(i.key.substring(prefix.length()))).max().orElse(0L) + 1;
            JiraData.JiraIssue issue = new JiraData.JiraIssue(jira, id, prefix + number, project.id, summary, "Open",
                    reporter.getKey(), reporter.getKey());
            jira.issues.add(issue);
            jira.host.data.record("issue-created", reporter.name, issue.key + " in " + project.key + ": " + summary);
            return issue;
        }
    }

    /**
     * Assigning: the issue exists, the acting user may browse its project, and the new assignee is
     * an active user who is assignable in the project (see JiraData.isAssignable).
     */
    public static final class Service implements IssueService {
        private final JiraData jira;

        public Service(JiraData jira) {
            this.jira = jira;
        }

        @Override
        public AssignValidationResult validateAssign(ApplicationUser user, Long issueId, String assignee) {
            Errors errors = new Errors();
            JiraData.JiraIssue issue = jira.issue(issueId);
            JiraUser newAssignee = JiraUsers.jiraUser(jira.host.data, assignee);
            if (issue == null) {
                errors.add("The issue " + issueId + " does not exist.");
            } else {
                Project project = jira.project(issue.projectId);
                // Only browse permission is checked here, while Jira also requires the acting user
                // to hold the assign issues permission in the issue's project.
                if (!jira.canBrowse(project, user)) {
                    errors.add("User " + (user == null ? "anonymous" : user.getName()) + " may not assign issue " + issue.key + ".");
                }
                if (assignee != null && (newAssignee == null || !jira.isAssignable(project, newAssignee))) {
                    errors.add("User '" + assignee + "' cannot be assigned issues in project " + project.getKey() + ".");
                }
            }
            return new AssignValidationResult(issue, errors, newAssignee == null ? null : newAssignee.getKey());
        }

        @Override
        public IssueResult assign(ApplicationUser user, AssignValidationResult assignResult) {
            // An unvalidated or invalid result gives back an error result here, unlike Jira's
            // IssueService, which throws IllegalStateException for it.
            if (assignResult == null || !assignResult.isValid()) {
                Errors errors = new Errors();
                errors.add("The assignment was not validated.");
                return new IssueResult(assignResult == null ? null : assignResult.getIssue(), errors);
            }
            JiraData.JiraIssue issue = (JiraData.JiraIssue) assignResult.getIssue();
            issue.assigneeKey = assignResult.getAssigneeId();
            ApplicationUser assignee = issue.getAssignee();
            jira.host.data.record("issue-assigned", assignee == null ? null : assignee.getName(),
                    issue.key + (assignee == null ? " unassigned" : " assigned") + " by " + (user == null ? null : user.getName()));
            return new IssueResult(issue, new Errors());
        }
    }

    /** The errors of one service call. */
    static final class Errors implements ErrorCollection {
        private final List<String> messages = new ArrayList<>();

        void add(String message) {
            messages.add(message);
        }

        @Override
        public Collection<String> getErrorMessages() {
            return List.copyOf(messages);
        }

        @Override
        public boolean hasAnyErrors() {
            return !messages.isEmpty();
        }

        @Override
        public String toString() {
            return "Errors " + messages;
        }
    }
}
