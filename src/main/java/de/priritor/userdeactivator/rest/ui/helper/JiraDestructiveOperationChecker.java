/*
 * Performs the Jira version of the destructive-operation check: a user is left out when they lead
 * at least one project component or at least one project. The user is resolved from the key
 * attribute through the Jira user manager. The two lead checks run in order, and the project check
 * is skipped once the component check matches. Project keys and component names are looked up only
 * for debug output.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.user.AtlasUser;

import jakarta.inject.Inject;

import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class JiraDestructiveOperationChecker extends DestructiveOperationChecker {

    private final Logger log = LoggerFactory.getLogger(JiraDestructiveOperationChecker.class);

    private final UserManager userManager;

    private final UserUtil userUtil;

    private final ProjectManager projectManager;

    @Inject
    public JiraDestructiveOperationChecker(
            @JiraImport("jiraUserManager") final UserManager jiraUserManager,
            @JiraImport final UserUtil userUtil,
            @JiraImport final ProjectManager projectManager
    ) {
        this.userManager = jiraUserManager;
        this.userUtil = userUtil;
        this.projectManager = projectManager;
    }

    @Override
    protected boolean shouldOmitInternal(final AtlasUser atlasUser) {
        // A missing key attribute raises IllegalStateException rather than letting the user pass
        // unchecked.
        final String userKey = atlasUser.get("ATTR_USER_KEY")
                .orElseThrow(() -> new IllegalStateException("Not able to retrieve user key. User: " + atlasUser.getName()));
        final var user = userManager.getUserByKey(userKey);

        // Component lead is tested first. Since || short-circuits, getProjectsLeadBy is queried
        // only when the user leads no component.
        return isComponentLead(user, userKey) || isProjectLead(user, userKey);
    }

    private boolean isComponentLead(final ApplicationUser user, final String userKey) {
        // Leading any component at all is enough to omit the user. The components themselves
        // matter only for logging.
        final var components = userUtil.getComponentsUserLeads(user);

        if (components.isEmpty()) {
            return false;
        }

        if (log.isDebugEnabled()) {
            log.debug(
                    "User {} ({}) omitted - component lead. Projects: {}, Components: {}",
                    user.getName(),
                    userKey,
                    components.stream()
                            .map(ProjectComponent::getProjectId)
                            .map(projectManager::getProjectObj)
                            .filter(Objects::nonNull)
                            .map(Project::getKey)
                            .collect(Collectors.toSet()),
                    components.stream().map(ProjectComponent::getName).collect(Collectors.toList())
            );
        }

        return true;
    }

    private boolean isProjectLead(final ApplicationUser user, final String userKey) {
        // Follows the same pattern as the component check: a non-empty result means omit, and
        // project keys are listed only when debug logging is on.
        final var projects = userUtil.getProjectsLeadBy(user);

        if (projects.isEmpty()) {
            return false;
        }

        if (log.isDebugEnabled()) {
            log.debug(
                    "User {} ({}) omitted - project lead. Projects: {}",
                    user.getName(),
                    userKey,
                    projects.stream().map(Project::getKey).collect(Collectors.toList())
            );
        }

        return true;
    }
}
