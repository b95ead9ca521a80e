/*
 * Stand-in for the Jira host's service registry: creates the Jira stand-ins over standin.HostData
 * and JiraData and hands them to the host; also does what Jira does on a failed or successful
 * login (the login counters as user attributes) and on issue creation (IssueEvent ISSUE_CREATED).
 */
package standin.jira;

import com.atlassian.application.api.ApplicationManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.license.LicenseCountService;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.database.DatabaseAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.auth.rememberme.JiraRememberMeService;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.servicedesk.api.organization.OrganizationService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.Host;
import standin.HostData;
import standin.crowd.CrowdServices;

public final class JiraServices {
    private static final Logger log = LoggerFactory.getLogger("standin.jira");

    static final String LAST_FAILED_LOGIN = "login.lastFailedLoginMillis";
    static final String CURRENT_FAILED_COUNT = "login.currentFailedCount";
    static final String TOTAL_FAILED_COUNT = "login.totalFailedCount";
    static final String LAST_LOGIN = "login.lastLoginMillis";
    static final String PREVIOUS_LOGIN = "login.previousLoginMillis";
    static final String LOGIN_COUNT = "login.count";

    private JiraServices() {
    }

    /** Provides every Jira service the plugin injects or looks up; only on the Jira host. */
    public static void register(Host host) {
        if (!host.is("jira")) {
            return;
        }
        JiraData jira = new JiraData(host);
        HostData data = host.data;
        host.provide(UserManager.class, new JiraUsers.Users(data));
        host.provide(UserUtil.class, new JiraUsers.Util(jira));
        host.provide(UserKeyService.class, new JiraUsers.KeyService(data));
        host.provide(GroupManager.class, new JiraUsers.Groups(host));
        host.provide(JiraAuthenticationContext.class, new JiraUsers.AuthContext(data));
        host.provide(PermissionManager.class, new JiraUsers.Permissions(jira));
        host.provide(ApplicationRoleManager.class, new JiraUsers.Roles(jira));
        host.provide(ProjectManager.class, new JiraIssues.Projects(jira));
        host.provide(IssueManager.class, new JiraIssues.Issues(jira));
        host.provide(IssueService.class, new JiraIssues.Service(jira));
        host.provide(JiraPropertySetFactory.class, new JiraProperties.Factory(jira));
        host.provide(UserPropertyManager.class, new JiraProperties.UserProperties(jira));
        host.provide(UserPropertyService.class, new JiraProperties.UserPropertyServiceImpl(jira));
        host.provide(JiraLicenseManager.class, new JiraSystem.Licenses(jira));
        host.provide(ClusterManager.class, new JiraSystem.Cluster(jira));
        host.provide(ClusterMessagingService.class, new JiraSystem.ClusterMessaging());
        host.provide(DatabaseAccessor.class, new JiraSystem.Database(host));
        host.provide(SystemInfoUtils.class, new JiraSystem.SystemInfo(host));
        host.provide(JiraRememberMeService.class, new JiraSystem.RememberMe(data));
        JiraAvatars avatars = new JiraAvatars(data);
        host.provide(AvatarManager.class, avatars.manager);
        host.provide(AvatarService.class, avatars.service);
        host.provide(ApplicationManager.class, new JiraApps.Applications(jira));
        host.provide(LicenseCountService.class, new JiraApps.LicenseCount(jira));
        if (data.application("jira-servicedesk").isPresent()) {
            host.provide(OrganizationService.class, new JiraApps.Organizations(jira));
        }
        log.info("Jira stand-in: {} projects, {} issues", jira.projects.size(), jira.issues.size());
    }

    /**
     * As Jira does after a failed login of a known user: raises the current and total failed-login
     * counts, stores the time, and publishes UserAttributeStoredEvent for these attributes.
     */
    public static void onFailedLogin(Host host, String userName) {
        HostData.User user = host.data.user(userName).orElse(null);
        if (user == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put(LAST_FAILED_LOGIN, String.valueOf(System.currentTimeMillis()));
        values.put(CURRENT_FAILED_COUNT, String.valueOf(count(user, CURRENT_FAILED_COUNT) + 1));
        values.put(TOTAL_FAILED_COUNT, String.valueOf(count(user, TOTAL_FAILED_COUNT) + 1));
        storeAttributes(host, user, values);
    }

    /**
     * As Jira does after a successful login: resets the current failed-login count, stores the
     * login times and raises the login count.
     */
    public static void onSuccessfulLogin(Host host, String userName) {
        HostData.User user = host.data.user(userName).orElse(null);
        if (user == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        List<String> last = user.attributes.get(LAST_LOGIN);
        if (last != null && !last.isEmpty()) {
            values.put(PREVIOUS_LOGIN, last.get(0));
        }
        values.put(LAST_LOGIN, String.valueOf(System.currentTimeMillis()));
        values.put(LOGIN_COUNT, String.valueOf(count(user, LOGIN_COUNT) + 1));
        values.put(CURRENT_FAILED_COUNT, "0");
        storeAttributes(host, user, values);
    }

    private static long count(HostData.User user, String attribute) {
        List<String> values = user.attributes.get(attribute);
        try {
            return values == null || values.isEmpty() ? 0 : Long.parseLong(values.get(0));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void storeAttributes(Host host, HostData.User user, Map<String, String> values) {
        values.forEach((name, value) -> host.data.setAttribute(user, name, List.of(value)));
        CrowdServices.userAttributesStored(host, user, values.keySet());
    }

    /**
     * Creates an unassigned issue in the project, reported and created by the user, and publishes
     * IssueEvent with ISSUE_CREATED as Jira does.
     */
    public static Issue createIssue(Host host, String projectKey, String summary, String reporterName) {
        JiraIssues.Issues issues = (JiraIssues.Issues) host.service(IssueManager.class);
        // create publishes no event, unlike issue creation in Jira; only this path raises
        // ISSUE_CREATED.
        Issue issue = issues.create(projectKey, summary, reporterName);
        host.service(EventPublisher.class).publish(new IssueEvent(issue, EventType.ISSUE_CREATED_ID));
        return issue;
    }
}
