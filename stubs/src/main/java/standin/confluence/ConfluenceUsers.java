/*
 * Stand-in for the Confluence host: Confluence users and groups as views over standin.HostData
 * (a user is found by name or key; equal users have equal keys).
 */
package standin.confluence;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;

import java.util.Objects;

import standin.HostData;

public final class ConfluenceUsers {
    private ConfluenceUsers() {
    }

    /** The user with this name, or null. */
    public static ConfluenceUser byName(HostData data, String name) {
        return data.user(name).map(ConfluenceUsers::view).orElse(null);
    }

    /** The user with this key, or null. */
    public static ConfluenceUser byKey(HostData data, UserKey key) {
        return key == null ? null : data.userByKey(key.getStringValue()).map(ConfluenceUsers::view).orElse(null);
    }

    /** The group with this name, or null. */
    public static Group group(HostData data, String name) {
        return data.group(name).map(g -> (Group) new GroupView(g.name)).orElse(null);
    }

    static ConfluenceUser view(HostData.User user) {
        return new UserView(user.name, user.getKey());
    }

    /** A user: name and key as the host data holds them. */
    static final class UserView implements ConfluenceUser {
        private final String name;
        private final String key;

        UserView(String name, String key) {
            this.name = name;
            this.key = key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UserKey getKey() {
            return new UserKey(key);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UserView other && key.equals(other.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class GroupView implements Group {
        private final String name;

        GroupView(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof GroupView other && name.equalsIgnoreCase(other.name);
        }

        @Override
        public int hashCode() {
            return name.toLowerCase().hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static boolean sameName(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    static boolean isActive(HostData data, ConfluenceUser user) {
        return user != null && data.user(user.getName()).filter(u -> u.active && Objects.equals(u.getKey(), user.getKey().getStringValue())).isPresent();
    }
}
