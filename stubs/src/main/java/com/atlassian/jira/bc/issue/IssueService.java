/* Stand-in for the Jira host API: Jira's issue service (validated issue operations). */
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface IssueService {
    AssignValidationResult validateAssign(ApplicationUser user, Long issueId, String assignee);

    IssueResult assign(ApplicationUser user, AssignValidationResult assignResult);

    class IssueResult {
        private final MutableIssue issue;
        private final ErrorCollection errorCollection;

        public IssueResult(MutableIssue issue, ErrorCollection errorCollection) {
            this.issue = issue;
            this.errorCollection = errorCollection;
        }

        public MutableIssue getIssue() {
            return issue;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }
    }

    class AssignValidationResult extends IssueResult {
        private final String assigneeId;

        public AssignValidationResult(MutableIssue issue, ErrorCollection errorCollection, String assigneeId) {
            super(issue, errorCollection);
            this.assigneeId = assigneeId;
        }

        /** The user KEY of the new assignee. */
        public String getAssigneeId() {
            return assigneeId;
        }
    }
}
