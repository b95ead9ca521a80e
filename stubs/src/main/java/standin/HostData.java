/*
 * Stand-in for the host product's own data (its user directories, users, groups, memberships,
 * application access and seats, and the product's own content). Loaded from the host data file
 * given at the start; every change made to it is logged, so a run can be read.
 */
package standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostData {
    private static final Logger log = LoggerFactory.getLogger("standin.host");

    public static class Directory {
        public long id;
        public String name;
        public String description = "";
        public String type = "INTERNAL";
        public boolean active = true;
        public boolean writable = true;
        public Map<String, String> attributes = new LinkedHashMap<>();
    }

    public static class User {
        public String name;
        public String key;
        public long directoryId = 1;
        public String displayName;
        public String email;
        public String password;
        public boolean active = true;
        public long createdDate;
        public Map<String, List<String>> attributes = new LinkedHashMap<>();

        public String getKey() {
            return key != null ? key : name;
        }
    }

    public static class Group {
        public String name;
        public long directoryId = 1;
        public String description = "";
        public boolean active = true;
        public Map<String, List<String>> attributes = new LinkedHashMap<>();
    }

    public static class Application {
        public String key;
        public String name;
        /** Groups that grant access to the application. */
        public List<String> groups = new ArrayList<>();
        /** Licensed seats; -1 for unlimited. */
        public int seats = -1;
    }

    /** An application link's OAuth consumer registered with the host's OAuth service provider. */
    public static class OAuthConsumer {
        public String key;
        public boolean twoLOImpersonationAllowed;
    }

    /** One change the plugin (or the stand-in's admin endpoint) made to the host data. */
    public record Change(String kind, String user, String group, String detail) {
    }

    public List<Directory> directories = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();
    /** group name -> user names */
    public Map<String, List<String>> memberships = new LinkedHashMap<>();
    public List<Application> applications = new ArrayList<>();
    /** Members of these groups are system administrators (and administrators). */
    public List<String> sysadminGroups = new ArrayList<>();
    /** Members of these groups are administrators. */
    public List<String> adminGroups = new ArrayList<>();
    public List<OAuthConsumer> oauthConsumers = new ArrayList<>();
    /** The product's own content (Jira projects and issues, Confluence spaces and pages), read by the product's stand-ins. */
    public JsonNode jira;
    public JsonNode confluence;

    private final transient List<Consumer<Change>> listeners = new CopyOnWriteArrayList<>();

    public static HostData load(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return load(in);
        }
    }

    public static HostData load(InputStream in) throws IOException {
        HostData data = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(in, HostData.class);
        data.memberships.replaceAll((g, members) -> new ArrayList<>(members));
        return data;
    }

    /** Registers a listener called after each change. */
    public void onChange(Consumer<Change> listener) {
        listeners.add(listener);
    }

    private void changed(Change change) {
        log.info("HOST CHANGE {}: user={} group={} {}", change.kind(), change.user(), change.group(),
                change.detail() == null ? "" : change.detail());
        listeners.forEach(l -> l.accept(change));
    }

    public synchronized Optional<Directory> directory(long id) {
        return directories.stream().filter(d -> d.id == id).findFirst();
    }

    /** The user with this name (case-insensitive) in the first directory that holds one. */
    public synchronized Optional<User> user(String name) {
        if (name == null) {
            return Optional.empty();
        }
        return usersInDirectoryOrder().stream().filter(u -> u.name.equalsIgnoreCase(name)).findFirst();
    }

    public synchronized Optional<User> user(long directoryId, String name) {
        return users.stream().filter(u -> u.directoryId == directoryId && name != null && u.name.equalsIgnoreCase(name)).findFirst();
    }

    public synchronized Optional<User> userByKey(String key) {
        if (key == null) {
            return Optional.empty();
        }
        return usersInDirectoryOrder().stream().filter(u -> u.getKey().equals(key)).findFirst();
    }

    /** All users, those of lower-positioned directories first. */
    public synchronized List<User> usersInDirectoryOrder() {
        List<User> result = new ArrayList<>();
        for (Directory d : directories) {
            users.stream().filter(u -> u.directoryId == d.id).forEach(result::add);
        }
        return result;
    }

    public synchronized Optional<Group> group(String name) {
        return groups.stream().filter(g -> name != null && g.name.equalsIgnoreCase(name)).findFirst();
    }

    public synchronized List<String> members(String group) {
        return new ArrayList<>(memberships.getOrDefault(group, List.of()));
    }

    public synchronized Set<String> groupsOf(String userName) {
        Set<String> result = new LinkedHashSet<>();
        memberships.forEach((g, members) -> {
            if (members.stream().anyMatch(m -> m.equalsIgnoreCase(userName))) {
                result.add(g);
            }
        });
        return result;
    }

    public synchronized boolean isMember(String userName, String group) {
        return groupsOf(userName).stream().anyMatch(g -> g.equalsIgnoreCase(group));
    }

    public boolean isMemberOfAny(String userName, Collection<String> groupNames) {
        return groupNames.stream().anyMatch(g -> isMember(userName, g));
    }

    public boolean isSysadmin(String userName) {
        return user(userName).filter(u -> u.active).isPresent() && isMemberOfAny(userName, sysadminGroups);
    }

    public boolean isAdmin(String userName) {
        return isSysadmin(userName) || (user(userName).filter(u -> u.active).isPresent() && isMemberOfAny(userName, adminGroups));
    }

    /** Checks a user's password; false for unknown or inactive users. */
    public boolean authenticate(String userName, String password) {
        // Compares the stored password as plain text, whereas Crowd checks a password against the
        // hash it stores.
        return user(userName).filter(u -> u.active && u.password != null && u.password.equals(password)).isPresent();
    }

    /** The applications the user has access to through an active account and a group. */
    public synchronized List<Application> applicationsOf(String userName) {
        List<Application> result = new ArrayList<>();
        for (Application app : applications) {
            if (user(userName).filter(u -> u.active).isPresent() && isMemberOfAny(userName, app.groups)) {
                result.add(app);
            }
        }
        return result;
    }

    public synchronized Optional<Application> application(String key) {
        return applications.stream().filter(a -> a.key.equals(key)).findFirst();
    }

    /** Active users that hold a seat of the application. */
    public synchronized int usedSeats(String applicationKey) {
        return (int) users.stream().filter(u -> u.active)
                .filter(u -> applicationsOf(u.name).stream().anyMatch(a -> a.key.equals(applicationKey))).count();
    }

    public boolean addMembership(String userName, String group) {
        synchronized (this) {
            if (isMember(userName, group)) {
                return false;
            }
            memberships.computeIfAbsent(group(group).map(g -> g.name).orElse(group), g -> new ArrayList<>()).add(userName);
        }
        changed(new Change("membership-added", userName, group, null));
        return true;
    }

    public boolean removeMembership(String userName, String group) {
        boolean removed = false;
        synchronized (this) {
            for (Map.Entry<String, List<String>> e : memberships.entrySet()) {
                if (e.getKey().equalsIgnoreCase(group)) {
                    removed = e.getValue().removeIf(m -> m.equalsIgnoreCase(userName));
                }
            }
        }
        if (removed) {
            changed(new Change("membership-removed", userName, group, null));
        }
        return removed;
    }

    public Group addGroup(String name, long directoryId, String description) {
        Group group = new Group();
        group.name = name;
        group.directoryId = directoryId;
        group.description = description == null ? "" : description;
        synchronized (this) {
            groups.add(group);
            memberships.putIfAbsent(name, new ArrayList<>());
        }
        changed(new Change("group-added", null, name, null));
        return group;
    }

    public void setActive(User user, boolean active) {
        synchronized (this) {
            if (user.active == active) {
                return;
            }
            user.active = active;
        }
        changed(new Change(active ? "user-activated" : "user-deactivated", user.name, null, null));
    }

    public void setAttribute(User user, String name, List<String> values) {
        synchronized (this) {
            user.attributes.put(name, new ArrayList<>(values));
        }
        changed(new Change("attribute-written", user.name, null, name + "=" + values));
    }

    public void removeAttribute(User user, String name) {
        boolean removed;
        synchronized (this) {
            removed = user.attributes.remove(name) != null;
        }
        if (removed) {
            changed(new Change("attribute-removed", user.name, null, name));
        }
    }

    /** Changes a user's display name and e-mail address (null keeps the value). */
    public void updateUser(User user, String displayName, String email) {
        synchronized (this) {
            if (displayName != null) {
                user.displayName = displayName;
            }
            if (email != null) {
                user.email = email;
            }
        }
        changed(new Change("user-updated", user.name, null, "displayName=" + user.displayName + " email=" + user.email));
    }

    public void setGroupAttribute(Group group, String name, List<String> values) {
        synchronized (this) {
            group.attributes.put(name, new ArrayList<>(values));
        }
        changed(new Change("group-attribute-written", null, group.name, name + "=" + values));
    }

    public void removeGroupAttribute(Group group, String name) {
        boolean removed;
        synchronized (this) {
            removed = group.attributes.remove(name) != null;
        }
        if (removed) {
            changed(new Change("group-attribute-removed", null, group.name, name));
        }
    }

    /** Records another kind of change (an issue assigned, a property stored) in the host log. */
    public void record(String kind, String user, String detail) {
        changed(new Change(kind, user, null, detail));
    }
}
