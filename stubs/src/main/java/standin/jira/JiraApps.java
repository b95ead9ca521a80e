/*
 * Stand-in for the installed Jira applications (ApplicationManager, each in version
 * JiraSystem.VERSION), the billable-user count (LicenseCountService) and, when Jira Service
 * Management (jira-servicedesk) is installed, its customer organizations (OrganizationService).
 * Jira's applications are the applications of HostData whose key starts with "jira-".
 * All views over standin.HostData and JiraData; organization changes are logged.
 */
package standin.jira;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.jira.bc.license.LicenseCountService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;

import io.atlassian.fugue.Option;

import java.util.Optional;
import java.util.Set;

import standin.HostData;

public final class JiraApps {
    private JiraApps() {
    }

    public static final class Applications implements ApplicationManager {
        private final JiraData jira;

        public Applications(JiraData jira) {
            this.jira = jira;
        }

        @Override
        public Option<Application> getApplication(ApplicationKey key) {
            if (key == null || jira.jiraApplications().stream().noneMatch(a -> a.key.equals(key.toString()))) {
                return Option.none();
            }
            return Option.some(new Application() {
                @Override
                public ApplicationKey getKey() {
                    return key;
                }

                @Override
                public String getVersion() {
                    // Every application reports JiraSystem.VERSION here, while in Jira an
                    // application such as Jira Service Management carries its own version number,
                    // apart from the platform's.
                    return JiraSystem.VERSION;
                }
            });
        }
    }

    /** Counts every time it is asked, so there is no cache to flush. */
    public static final class LicenseCount implements LicenseCountService {
        private final JiraData jira;

        public LicenseCount(JiraData jira) {
            this.jira = jira;
        }

        @Override
        public int totalBillableUsers() {
            return (int) jira.host.data.usersInDirectoryOrder().stream()
                    .filter(u -> u.active && !jira.jiraApplicationsOf(u.name).isEmpty())
                    .map(u -> u.name.toLowerCase())
                    .distinct()
                    .count();
        }

        @Override
        public void flushBillableUsersCache() {
            // nothing cached
        }
    }

    /**
     * Organizations of JiraData; the acting user must be an active user to read them and an
     * administrator to create them or add members.
     */
    public static final class Organizations implements OrganizationService {
        private final JiraData jira;

        public Organizations(JiraData jira) {
            this.jira = jira;
        }

        private HostData.User active(ApplicationUser user) {
            HostData.User u = JiraUsers.hostUser(jira.host.data, user);
            if (u == null || !u.active) {
                throw new IllegalArgumentException("No active acting user");
            }
            return u;
        }

        private HostData.User admin(ApplicationUser user) {
            HostData.User u = active(user);
            if (!jira.host.data.isAdmin(u.name)) {
                throw new IllegalArgumentException("User " + u.name + " may not manage organizations");
            }
            return u;
        }

        @Override
        public Optional<CustomerOrganization> getOrganizationByName(ApplicationUser user, String name) {
            active(user);
            return jira.organizations.stream().filter(o -> o.getName().equals(name))
                    .map(o -> (CustomerOrganization) o).findFirst();
        }

        @Override
        public synchronized CustomerOrganization createOrganization(ApplicationUser user, String name) {
            HostData.User actor = admin(user);
            if (name == null || name.isBlank() || getOrganizationByName(user, name).isPresent()) {
                throw new IllegalArgumentException("The organization name is empty or taken: " + name);
            }
            int id = jira.organizations.stream().mapToInt(JiraData.Organization::getId).max().orElse(0) + 1;
            JiraData.Organization organization = new JiraData.Organization(id, name);
            jira.organizations.add(organization);
            jira.host.data.record("organization-created", actor.name, name);
            return organization;
        }

        @Override
        public boolean addUsersToOrganization(ApplicationUser user, CustomerOrganization organization, Set<ApplicationUser> users) {
            admin(user);
            JiraData.Organization target = jira.organizations.stream().filter(o -> o.getId() == organization.getId())
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown organization " + organization.getName()));
            boolean added = false;
            for (ApplicationUser member : users) {
                if (target.memberKeys.add(member.getKey())) {
                    added = true;
                    jira.host.data.record("organization-member-added", member.getName(), target.getName());
                }
            }
            return added;
        }
    }
}
