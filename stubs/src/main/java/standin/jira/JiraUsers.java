/*
 * Stand-in for Jira's user services (UserManager, UserUtil, UserKeyService, GroupManager,
 * JiraAuthenticationContext, PermissionManager, ApplicationRoleManager): views over the users, groups,
 * memberships and applications of standin.HostData, and the projects of JiraData.
 * One class per service type, so each is a bean of exactly one host type.
 */
package standin.jira;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import standin.Host;
import standin.HostData;
import standin.crowd.CrowdEntities;

public final class JiraUsers {
    private JiraUsers() {
    }

    /** The host user behind a Jira user, or null. */
    static HostData.User hostUser(HostData data, ApplicationUser user) {
        return user == null ? null : data.userByKey(user.getKey()).orElse(null);
    }

    static JiraUser jiraUser(HostData data, String userName) {
        return data.user(userName).map(JiraUser::new).orElse(null);
    }

    static Group crowdGroup(HostData data, HostData.Group group) {
        return CrowdEntities.group(data, group);
    }

    /** UserManager ("jiraUserManager"). */
    public static final class Users implements UserManager {
        private final HostData data;

        public Users(HostData data) {
            this.data = data;
        }

        @Override
        public ApplicationUser getUserByKey(String userKey) {
            return data.userByKey(userKey).map(JiraUser::new).orElse(null);
        }

        @Override
        public ApplicationUser findUserInDirectory(String userName, Long directoryId) {
            return directoryId == null ? null : data.user(directoryId, userName).map(JiraUser::new).orElse(null);
        }

        @Override
        public Group getGroup(String groupName) {
            return data.group(groupName).map(g -> crowdGroup(data, g)).orElse(null);
        }
    }

    public static final class Util implements UserUtil {
        private final HostData data;
        private final JiraData jira;

        public Util(JiraData jira) {
            this.data = jira.host.data;
            this.jira = jira;
        }

        private DirectoryManager directories() {
            return jira.host.service(DirectoryManager.class);
        }

        /** Through the host's DirectoryManager, which checks the directory and publishes the Crowd event. */
        @Override
        public void addUserToGroup(Group group, ApplicationUser user) throws PermissionException, AddException {
            if (group == null || user == null) {
                throw new AddException("No group or user given");
            }
            try {
                directories().addUserToGroup(user.getDirectoryId(), user.getName(), group.getName());
            } catch (DirectoryPermissionException e) {
                throw new PermissionException(e.getMessage());
            } catch (Exception e) {
                throw new AddException(e.getMessage());
            }
        }

        @Override
        public void removeUserFromGroup(Group group, ApplicationUser user) throws PermissionException, RemoveException {
            if (group == null || user == null) {
                throw new RemoveException("No group or user given");
            }
            try {
                directories().removeUserFromGroup(user.getDirectoryId(), user.getName(), group.getName());
            } catch (DirectoryPermissionException e) {
                throw new PermissionException(e.getMessage());
            } catch (Exception e) {
                throw new RemoveException(e.getMessage());
            }
        }

        @Override
        public Collection<ProjectComponent> getComponentsUserLeads(ApplicationUser user) {
            return jira.projects.stream().flatMap(p -> p.components.stream())
                    .filter(c -> user != null && user.getKey().equals(c.leadUserKey))
                    .collect(Collectors.toList());
        }

        @Override
        public Collection<Project> getProjectsLeadBy(ApplicationUser user) {
            return jira.projects.stream().filter(p -> user != null && user.getKey().equals(p.leadUserKey))
                    .collect(Collectors.toList());
        }

        @Override
        public Collection<ApplicationUser> getJiraSystemAdministrators() {
            return data.usersInDirectoryOrder().stream().filter(u -> data.isSysadmin(u.name))
                    .filter(u -> data.user(u.name).orElse(null) == u)
                    .map(JiraUser::new).collect(Collectors.toList());
        }
    }

    public static final class KeyService implements UserKeyService {
        private final HostData data;

        public KeyService(HostData data) {
            this.data = data;
        }

        @Override
        public String getKeyForUsername(String username) {
            return data.user(username).map(HostData.User::getKey).orElse(null);
        }
    }

    /** Creates groups through the host's DirectoryManager in the first active, writable directory. */
    public static final class Groups implements GroupManager {
        private final Host host;

        public Groups(Host host) {
            this.host = host;
        }

        @Override
        public Group createGroup(String groupName) throws OperationNotPermittedException, InvalidGroupException {
            HostData.Directory directory = host.data.directories.stream().filter(d -> d.active && d.writable).findFirst()
                    .orElseThrow(() -> new OperationNotPermittedException("No writable directory to create group " + groupName));
            try {
                return host.service(DirectoryManager.class).addGroup(directory.id, new GroupTemplate(groupName, directory.id));
            } catch (com.atlassian.crowd.exception.InvalidGroupException e) {
                throw new InvalidGroupException(e.getMessage());
            } catch (Exception e) {
                throw new OperationNotPermittedException(e.getMessage(), e);
            }
        }
    }

    /** The logged-in user is the one the host logged in on this request thread. */
    public static final class AuthContext implements JiraAuthenticationContext {
        private final HostData data;

        public AuthContext(HostData data) {
            this.data = data;
        }

        @Override
        public ApplicationUser getLoggedInUser() {
            return jiraUser(data, Host.currentUser());
        }
    }

    /**
     * Knows BROWSE_PROJECTS (see JiraData.canBrowse) and ASSIGN_ISSUES, which, as in Jira's default
     * schemes, goes to the users that may be assigned (see JiraData.isAssignable).
     */
    public static final class Permissions implements PermissionManager {
        private final JiraData jira;

        public Permissions(JiraData jira) {
            this.jira = jira;
        }

        @Override
        public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
            if (ProjectPermissions.ASSIGN_ISSUES.equals(permissionKey)) {
                return jira.isAssignable(project, user);
            }
            // Any permission key other than these two throws here, unlike Jira's
            // PermissionManager, which answers every project permission with a boolean.
            if (!ProjectPermissions.BROWSE_PROJECTS.equals(permissionKey)) {
                throw new IllegalArgumentException("The stand-in knows only BROWSE_PROJECTS and ASSIGN_ISSUES, not " + permissionKey);
            }
            return jira.canBrowse(project, user);
        }

        @Override
        public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
            return hasPermission(permissionKey, issue == null ? null : jira.project(issue.getProjectId()), user);
        }
    }

    /** Application roles = the Jira applications of HostData with their access groups and seats. */
    public static final class Roles implements ApplicationRoleManager {
        private final HostData data;
        private final JiraData jira;

        public Roles(JiraData jira) {
            this.data = jira.host.data;
            this.jira = jira;
        }

        @Override
        public Set<ApplicationRole> getRoles() {
            Set<ApplicationRole> roles = new LinkedHashSet<>();
            for (HostData.Application app : jira.jiraApplications()) {
                ApplicationKey key = ApplicationKey.valueOf(app.key);
                Set<Group> groups = app.groups.stream().map(data::group).flatMap(java.util.Optional::stream)
                        .map(g -> crowdGroup(data, g)).collect(Collectors.toCollection(LinkedHashSet::new));
                roles.add(new ApplicationRole() {
                    @Override
                    public ApplicationKey getKey() {
                        return key;
                    }

                    @Override
                    public Set<Group> getGroups() {
                        return groups;
                    }
                });
            }
            return roles;
        }

        @Override
        public boolean userHasRole(ApplicationUser user, ApplicationKey key) {
            HostData.User u = hostUser(data, user);
            return u != null && jira.jiraApplicationsOf(u.name).stream().anyMatch(a -> a.key.equals(key.toString()));
        }

        @Override
        public int getUserCount(ApplicationKey key) {
            return data.usedSeats(key.toString());
        }

        @Override
        public int getRemainingSeats(ApplicationKey key) {
            HostData.Application app = data.application(key.toString()).filter(a -> JiraData.isJiraApplication(a.key)).orElse(null);
            if (app == null) {
                return 0;
            }
            if (app.seats < 0) {
                return -1;
            }
            return Math.max(0, app.seats - data.usedSeats(app.key));
        }
    }
}
