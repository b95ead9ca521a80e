/*
 * Stand-in for Crowd's entity objects: read-only snapshots of the directories, users and groups of
 * standin.HostData, as the Crowd stand-ins hand them to the plugin.
 */
package standin.crowd;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import standin.HostData;

public final class CrowdEntities {
    private CrowdEntities() {
    }

    private static Map<String, Set<String>> copy(Map<String, List<String>> attributes) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        attributes.forEach((k, v) -> result.put(k, Set.copyOf(new LinkedHashSet<>(v))));
        return result;
    }

    /** A snapshot of the user, taken under the host data's lock. */
    public static CrowdUser user(HostData data, HostData.User user) {
        synchronized (data) {
            return new CrowdUser(user.name, user.directoryId, user.active, user.email, user.displayName, copy(user.attributes));
        }
    }

    /** A snapshot of the group in its own directory, taken under the host data's lock. */
    public static CrowdGroup group(HostData data, HostData.Group group) {
        return group(data, group, group.directoryId);
    }

    /** A snapshot of the group as seen in the given directory, taken under the host data's lock. */
    static CrowdGroup group(HostData data, HostData.Group group, long directoryId) {
        synchronized (data) {
            return new CrowdGroup(group.name, directoryId, group.active, group.description, copy(group.attributes));
        }
    }

    public static CrowdDirectory directory(HostData.Directory directory) {
        return new CrowdDirectory(directory);
    }

    /** A user with its attributes, as Crowd's embedded and model APIs see it. */
    public static final class CrowdUser implements UserWithAttributes {
        private final String name;
        private final long directoryId;
        private final boolean active;
        private final String emailAddress;
        private final String displayName;
        private final Map<String, Set<String>> attributes;

        CrowdUser(String name, long directoryId, boolean active, String emailAddress, String displayName,
                Map<String, Set<String>> attributes) {
            this.name = name;
            this.directoryId = directoryId;
            this.active = active;
            this.emailAddress = emailAddress;
            this.displayName = displayName;
            this.attributes = attributes;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public String getEmailAddress() {
            return emailAddress;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Set<String> getKeys() {
            return attributes.keySet();
        }

        @Override
        public Set<String> getValues(String key) {
            return attributes.get(key);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CrowdUser other && other.directoryId == directoryId
                    && other.name.equalsIgnoreCase(name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(directoryId, name.toLowerCase(Locale.ROOT));
        }

        @Override
        public String toString() {
            return name + " (directory " + directoryId + ")";
        }
    }

    /** A group with its attributes, as Crowd's embedded and model APIs see it. */
    public static final class CrowdGroup implements GroupWithAttributes {
        private final String name;
        private final long directoryId;
        private final boolean active;
        private final String description;
        private final Map<String, Set<String>> attributes;

        CrowdGroup(String name, long directoryId, boolean active, String description, Map<String, Set<String>> attributes) {
            this.name = name;
            this.directoryId = directoryId;
            this.active = active;
            this.description = description;
            this.attributes = attributes;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public Set<String> getKeys() {
            return attributes.keySet();
        }

        @Override
        public Set<String> getValues(String key) {
            return attributes.get(key);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CrowdGroup other && other.directoryId == directoryId
                    && other.name.equalsIgnoreCase(name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(directoryId, name.toLowerCase(Locale.ROOT));
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A directory; a writable one allows every operation, a read-only one only attribute writes (kept by the host). */
    public static final class CrowdDirectory implements Directory {
        private final Long id;
        private final String name;
        private final String description;
        private final DirectoryType type;
        private final boolean active;
        private final Map<String, String> attributes;
        private final Set<OperationType> allowedOperations;

        CrowdDirectory(HostData.Directory d) {
            this.id = d.id;
            this.name = d.name;
            this.description = d.description;
            this.type = DirectoryType.valueOf(d.type == null ? "UNKNOWN" : d.type.toUpperCase(Locale.ROOT));
            this.active = d.active;
            this.attributes = Map.copyOf(d.attributes);
            this.allowedOperations = d.writable ? EnumSet.allOf(OperationType.class)
                    : EnumSet.of(OperationType.UPDATE_USER_ATTRIBUTE, OperationType.UPDATE_GROUP_ATTRIBUTE);
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public DirectoryType getType() {
            return type;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public Map<String, String> getAttributes() {
            return attributes;
        }

        @Override
        public Set<OperationType> getAllowedOperations() {
            return allowedOperations;
        }

        @Override
        public String toString() {
            return name + " (" + id + ")";
        }
    }
}
