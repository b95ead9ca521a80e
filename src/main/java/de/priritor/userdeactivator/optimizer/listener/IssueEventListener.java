/*
 * Turns every non-null IssueEvent published in Jira into an AssignUserToIssueAction and queues it
 * on EventProcessing. The configuration checks and any assignment therefore run on the queue's
 * worker thread instead of during event dispatch. The listener holds the Jira and plugin services
 * only to hand them to each new action. Registration with the event publisher waits for
 * afterPropertiesSet, after construction is complete, and destroy removes it again.
 */
package de.priritor.userdeactivator.optimizer.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.helper.LicenseOptimizerProcessor;
import de.priritor.userdeactivator.servlet.filter.helper.AssigneeActionHelper;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class IssueEventListener implements InitializingBean, DisposableBean {

    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    private final ProjectManager projectManager;

    private final UserManager userManager;

    private final IssueService issueService;

    private final ComponentProvider cp;

    private final LicenseOptimizerProcessor licenseOptimizerProcessor;

    private final EventPublisher eventPublisher;

    /**
     * Shared queue; each action added here runs later, one at a time, on its worker thread.
     */
    private final EventProcessing eventProcessing;
    private final AssigneeActionHelper assigneeActionHelper;

    @Autowired
    public IssueEventListener(
            EventPublisher eventPublisher,
            ComponentProvider cp,
            AssigneeActionHelper assigneeActionHelper,
            EventProcessing eventProcessing,
            LicenseOptimizerProcessor licenseOptimizerProcessor,
            AtlasUserAdapter atlasUserAdapter,
            @JiraImport
                    ProjectManager projectManager,
            @JiraImport
                    IssueService issueService,
            @JiraImport(value = "jiraUserManager")
                    UserManager jiraUserManager,
            LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.eventPublisher = eventPublisher;
        this.cp = cp;
        this.assigneeActionHelper = assigneeActionHelper;
        this.licenseOptimizerProcessor = licenseOptimizerProcessor;
        this.projectManager = projectManager;
        this.userManager = jiraUserManager;
        this.issueService = issueService;
        this.eventProcessing = eventProcessing;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {
        // A null event is dropped rather than queued.
        if (issueEvent == null) return;

        // Every issue event type is queued. The action itself returns early for anything but a
        // newly created issue, so the filtering happens on the worker thread.
        eventProcessing.addEventAction(new AssignUserToIssueAction(
                cp,
                assigneeActionHelper,
                issueEvent,
                licenseOptimizerProcessor,
                projectManager,
                issueService,
                userManager,
                licenseOptimizerConfigurationService));
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registering only after all fields are set means no event can reach onIssueEvent before
        // the bean is fully built.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering stops new actions from being queued once the bean is destroyed.
        eventPublisher.unregister(this);
    }
}
