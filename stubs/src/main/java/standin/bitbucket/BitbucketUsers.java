/*
 * Stand-in for Bitbucket's user services (UserService, UserAdminService, SecurityService,
 * PermissionService, LicenseService): views over the users, groups, memberships and the "stash"
 * application of standin.HostData. Membership changes and new groups go through the Crowd
 * DirectoryManager stand-in, so they are logged and publish Crowd's events.
 *
 * Bitbucket users have numeric ids: a user whose key is a number has that id, any other user the
 * position (from 1) in the host data's user list.
 * Global permissions: LICENSED_USER for active members of the groups of the "stash" application,
 * ADMIN for HostData.adminGroups, SYS_ADMIN for HostData.sysadminGroups; a higher permission implies
 * the lower ones, and ADMIN implies PROJECT_ADMIN and REPO_ADMIN (the host data holds no per-project
 * or per-repository grants).
 */
package standin.bitbucket;

import com.atlassian.bitbucket.ForbiddenException;
import com.atlassian.bitbucket.IntegrityException;
import com.atlassian.bitbucket.license.LicenseLimitException;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.NoSuchGroupException;
import com.atlassian.bitbucket.user.NoSuchUserException;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Operation;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.Host;
import standin.HostData;

/**
 * Maps Bitbucket's user, permission and licence calls onto the shared HostData, with each service
 * an inner class over the same data. An ApplicationUser leads back to its host user by matching
 * the numeric id, which id() derives again on every call. Permission checks come down to group
 * membership through groupsGranting. withPermission pushes onto a per-thread stack of elevated
 * permissions, and currentHas consults that stack first. Group writes go through the
 * DirectoryManager service, so the host data changes only through it.
 */
public final class BitbucketUsers {
    /** The key of the application in the host data whose groups license Bitbucket users. */
    static final String APPLICATION = "stash";
    /** Attribute in the host data file holding a user's last login (milliseconds), read as the initial last authentication. */
    static final String LAST_LOGIN_ATTRIBUTE = "login.lastLoginMillis";

    private final Host host;
    private final HostData data;
    /** user name (lower case) -> last authentication in milliseconds, recorded by the host's logins */
    private final Map<String, Long> lastAuthentication = new ConcurrentHashMap<>();
    /** Permissions an operation runs with on this thread (SecurityService.withPermission). */
    private final ThreadLocal<Deque<Permission>> elevated = ThreadLocal.withInitial(ArrayDeque::new);

    BitbucketUsers(Host host) {
        this.host = host;
        this.data = host.data;
    }

    // ---- users and ids ----

    static int id(HostData data, HostData.User user) {
        String key = user.getKey();
        // Unlike Bitbucket, which stores assigned ids, the id here is derived. A key of "42" gives
        // 42, while the third listed user with the key "alice" gives 3, so removing an earlier
        // user shifts the ids of later users. A user missing from the list gets 0.
        if (key.matches("\\d{1,9}")) {
            return Integer.parseInt(key);
        }
        synchronized (data) {
            return data.users.indexOf(user) + 1;
        }
    }

    private BitbucketUser user(HostData.User u) {
        return new BitbucketUser(id(data, u), u.name, u.active);
    }

    private HostData.User hostUser(ApplicationUser user) {
        if (user == null) {
            return null;
        }
        synchronized (data) {
            return data.users.stream().filter(u -> id(data, u) == user.getId()).findFirst().orElse(null);
        }
    }

    ApplicationUser byId(int id, boolean inactive) {
        synchronized (data) {
            return data.users.stream().filter(u -> id(data, u) == id).filter(u -> inactive || u.active)
                    .findFirst().map(this::user).orElse(null);
        }
    }

    ApplicationUser byName(String name, boolean inactive) {
        return data.user(name).filter(u -> inactive || u.active).map(this::user).orElse(null);
    }

    void recordLogin(String userName, long millis) {
        data.user(userName).ifPresent(u -> lastAuthentication.put(u.name.toLowerCase(), millis));
    }

    private Date lastAuthentication(HostData.User u) {
        Long recorded = lastAuthentication.get(u.name.toLowerCase());
        if (recorded != null) {
            return new Date(recorded);
        }
        synchronized (data) {
            List<String> values = u.attributes.get(LAST_LOGIN_ATTRIBUTE);
            try {
                return values == null || values.isEmpty() ? null : new Date(Long.parseLong(values.get(0)));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    // ---- permissions ----

    private List<String> groupsGranting(Permission permission) {
        Set<String> groups = new LinkedHashSet<>();
        synchronized (data) {
            switch (permission) {
                case LICENSED_USER -> {
                    data.application(APPLICATION).ifPresent(a -> groups.addAll(a.groups));
                    groups.addAll(data.adminGroups);
                    groups.addAll(data.sysadminGroups);
                }
                case ADMIN -> {
                    groups.addAll(data.adminGroups);
                    groups.addAll(data.sysadminGroups);
                }
                case SYS_ADMIN -> groups.addAll(data.sysadminGroups);
                default -> throw new IllegalArgumentException(permission + " is no global permission");
            }
        }
        return new ArrayList<>(groups);
    }

    private boolean hasGlobal(HostData.User u, Permission permission) {
        return u != null && u.active && data.isMemberOfAny(u.name, groupsGranting(permission));
    }

    /** Whether the user on this thread (or an elevated operation) holds the permission. */
    private boolean currentHas(Permission permission) {
        // Inside SecurityService.withPermission, any pushed permission that compares at or above
        // the requested one in enum order grants it, and the current user's groups are then not
        // checked.
        if (elevated.get().stream().anyMatch(p -> p.compareTo(permission) >= 0)) {
            return true;
        }
        return hasGlobal(data.user(Host.currentUser()).orElse(null), permission);
    }

    private void requireAdmin(String action) {
        if (!currentHas(Permission.ADMIN)) {
            throw new ForbiddenException("You are not permitted to " + action);
        }
    }

    private int licensedUsers() {
        synchronized (data) {
            return (int) data.users.stream().filter(u -> hasGlobal(u, Permission.LICENSED_USER)).count();
        }
    }

    private DirectoryManager directoryManager() {
        return host.service(DirectoryManager.class);
    }

    // ---- services ----

    final class Users implements UserService {
        @Override
        public ApplicationUser getUserById(int id, boolean inactive) {
            return byId(id, inactive);
        }

        @Override
        public ApplicationUser getUserByName(String name, boolean inactive) {
            return byName(name, inactive);
        }

        @Override
        public boolean isUserInGroup(ApplicationUser user, String groupName) {
            HostData.User u = hostUser(user);
            return u != null && data.isMember(u.name, groupName);
        }

        @Override
        public boolean existsGroup(String groupName) {
            return data.group(groupName).isPresent();
        }
    }

    final class UserAdmin implements UserAdminService {
        @Override
        public void addUserToGroups(String userName, Set<String> groupNames) {
            requireAdmin("add users to groups");
            HostData.User u = data.user(userName).orElseThrow(() -> new NoSuchUserException("No user " + userName));
            List<HostData.Group> groups = new ArrayList<>();
            for (String name : groupNames) {
                groups.add(data.group(name).orElseThrow(() -> new NoSuchGroupException("No group " + name)));
            }
            boolean licensedBefore = hasGlobal(u, Permission.LICENSED_USER);
            boolean licensedAfter = u.active && groups.stream().anyMatch(g -> groupsGranting(Permission.LICENSED_USER).contains(g.name));
            BitbucketServerLicense licence = new Licence().get();
            if (!licensedBefore && licensedAfter && licence != null && !licence.isUnlimitedNumberOfUsers()
                    && licensedUsers() >= licence.getMaximumNumberOfUsers()) {
                throw new LicenseLimitException("Adding " + u.name + " would exceed the " + licence.getMaximumNumberOfUsers()
                        + " licensed users");
            }
            for (HostData.Group g : groups) {
                try {
                    directoryManager().addUserToGroup(u.directoryId, u.name, g.name);
                } catch (DirectoryPermissionException | UserNotFoundException | GroupNotFoundException
                        | DirectoryNotFoundException | OperationFailedException e) {
                    throw asServiceException(e);
                }
            }
        }

        @Override
        public void removeUserFromGroup(String groupName, String userName) {
            requireAdmin("remove users from groups");
            HostData.User u = data.user(userName).orElseThrow(() -> new NoSuchUserException("No user " + userName));
            HostData.Group g = data.group(groupName).orElseThrow(() -> new NoSuchGroupException("No group " + groupName));
            try {
                directoryManager().removeUserFromGroup(u.directoryId, u.name, g.name);
            } catch (MembershipNotFoundException e) {
                // not a member: nothing to remove
            } catch (DirectoryPermissionException | UserNotFoundException | GroupNotFoundException
                    | DirectoryNotFoundException | OperationFailedException e) {
                throw asServiceException(e);
            }
        }

        /** A membership change's Crowd exception as the exception Bitbucket's service throws. */
        private RuntimeException asServiceException(Exception e) {
            if (e instanceof DirectoryPermissionException) {
                return new ForbiddenException(e.getMessage());
            } else if (e instanceof UserNotFoundException) {
                return new NoSuchUserException(e.getMessage());
            } else if (e instanceof GroupNotFoundException) {
                return new NoSuchGroupException(e.getMessage());
            }
            return new IllegalStateException(e);
        }

        @Override
        public void createGroup(String groupName) {
            requireAdmin("create groups");
            if (data.group(groupName).isPresent()) {
                throw new IntegrityException("The group " + groupName + " already exists");
            }
            HostData.Directory directory;
            synchronized (data) {
                directory = data.directories.stream().filter(d -> d.active && d.writable).findFirst()
                        .orElseThrow(() -> new ForbiddenException("No writable directory for group " + groupName));
            }
            try {
                directoryManager().addGroup(directory.id, new GroupTemplate(groupName, directory.id));
            } catch (InvalidGroupException e) {
                throw new IntegrityException(e.getMessage());
            } catch (DirectoryPermissionException e) {
                throw new ForbiddenException(e.getMessage());
            } catch (DirectoryNotFoundException | OperationFailedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public DetailedUser getUserDetails(ApplicationUser user) {
            HostData.User u = hostUser(user);
            if (u == null) {
                throw new NoSuchUserException("No user " + user);
            }
            // The last authentication is the login recorded through onSuccessfulLogin in this run.
            // Failing that, it is the lastLoginMillis attribute, or null when that attribute is
            // missing or not a number.
            return new BitbucketUser(id(data, u), u.name, u.active, lastAuthentication(u));
        }
    }

    final class Security implements SecurityService {
        @Override
        public EscalatedSecurityContext withPermission(Permission permission, String reason) {
            Objects.requireNonNull(permission);
            return new EscalatedSecurityContext() {
                @Override
                public <T, E extends Throwable> T call(Operation<T, E> operation) throws E {
                    elevated.get().push(permission);
                    try {
                        return operation.perform();
                    } finally {
                        elevated.get().pop();
                    }
                }
            };
        }
    }

    final class Permissions implements PermissionService {
        @Override
        public boolean hasGlobalPermission(ApplicationUser user, Permission permission) {
            return hasGlobal(hostUser(user), permission);
        }

        @Override
        public boolean hasAnyUserPermission(ApplicationUser user, Permission permission) {
            HostData.User u = hostUser(user);
            return switch (permission) {
                // Unlike Bitbucket, which also counts project and repository grants, only
                // membership of a global ADMIN group yields PROJECT_ADMIN or REPO_ADMIN here.
                case PROJECT_ADMIN, REPO_ADMIN -> hasGlobal(u, Permission.ADMIN);
                default -> hasGlobal(u, permission);
            };
        }

        @Override
        public Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest) {
            return page(groupsGranting(permission), pageRequest);
        }

        @Override
        public Page<ApplicationUser> getGrantedUsers(Permission permission, PageRequest pageRequest) {
            // The host data grants global permissions to groups only.
            return page(List.of(), pageRequest);
        }
    }

    final class Licence implements LicenseService {
        @Override
        public BitbucketServerLicense get() {
            HostData.Application app = data.application(APPLICATION).orElse(null);
            if (app == null) {
                return null;
            }
            int seats = app.seats;
            return new BitbucketServerLicense() {
                @Override
                public boolean isClusteringEnabled() {
                    // This is fixed to false, so the licence never reports clustering. A negative
                    // seat count in the host data stands for unlimited users.
                    return false;
                }

                @Override
                public boolean isUnlimitedNumberOfUsers() {
                    return seats < 0;
                }

                @Override
                public int getMaximumNumberOfUsers() {
                    return seats;
                }
            };
        }

        @Override
        public int getLicensedUsersCount() {
            return licensedUsers();
        }
    }

    private static <T> Page<T> page(List<T> all, PageRequest request) {
        int start = Math.min(all.size(), Math.max(0, request.getStart()));
        int end = (int) Math.min(all.size(), (long) start + Math.max(0, request.getLimit()));
        List<T> values = List.copyOf(all.subList(start, end));
        return values::stream;
    }

    /** A Bitbucket user (a snapshot of a host user). */
    record BitbucketUser(int id, String name, boolean active, Date lastAuthenticationTimestamp) implements ApplicationUser, DetailedUser {
        BitbucketUser(int id, String name, boolean active) {
            this(id, name, active, null);
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Date getLastAuthenticationTimestamp() {
            return lastAuthenticationTimestamp;
        }
    }
}
