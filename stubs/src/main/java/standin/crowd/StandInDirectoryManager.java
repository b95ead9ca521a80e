/*
 * Stand-in for Crowd's DirectoryManager: users, groups, attributes and memberships per directory of
 * standin.HostData. Every change goes through HostData (so it is logged); membership changes and
 * stored user attributes publish the Crowd events the host would publish.
 */
package standin.crowd;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipsCreatedEvent;
import com.atlassian.crowd.event.user.UserAttributeStoredEvent;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.membership.MembershipType;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import standin.HostData;

public class StandInDirectoryManager implements DirectoryManager {
    private final HostData data;

    public StandInDirectoryManager(HostData data) {
        this.data = data;
    }

    HostData data() {
        return data;
    }

    private HostData.Directory hostDirectory(long directoryId) throws DirectoryNotFoundException {
        return data.directory(directoryId).orElseThrow(() -> new DirectoryNotFoundException(directoryId));
    }

    private void checkAllowed(HostData.Directory directory, OperationType operation) throws DirectoryPermissionException {
        if (!CrowdEntities.directory(directory).getAllowedOperations().contains(operation)) {
            throw new DirectoryPermissionException("Directory " + directory.name + " does not allow " + operation);
        }
    }

    private HostData.User hostUser(long directoryId, String userName) throws DirectoryNotFoundException, UserNotFoundException {
        hostDirectory(directoryId);
        return data.user(directoryId, userName)
                .orElseThrow(() -> new UserNotFoundException("User <" + userName + "> does not exist in directory " + directoryId));
    }

    /** A group of the directory (see CrowdSearch.inDirectory: its own, or one its members are in). */
    private HostData.Group hostGroup(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
        hostDirectory(directoryId);
        return data.group(groupName).filter(g -> CrowdSearch.inDirectory(data, g, directoryId))
                .orElseThrow(() -> new GroupNotFoundException("Group <" + groupName + "> does not exist in directory " + directoryId));
    }

    @Override
    public List<Directory> findAllDirectories() {
        List<Directory> result = new ArrayList<>();
        synchronized (data) {
            data.directories.forEach(d -> result.add(CrowdEntities.directory(d)));
        }
        return result;
    }

    @Override
    public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        return CrowdEntities.directory(hostDirectory(directoryId));
    }

    @Override
    public User findUserByName(long directoryId, String userName) throws DirectoryNotFoundException, UserNotFoundException {
        return findUserWithAttributesByName(directoryId, userName);
    }

    @Override
    public UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException {
        return CrowdEntities.user(data, hostUser(directoryId, userName));
    }

    @Override
    public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        hostDirectory(directoryId);
        if (!(query instanceof UserQuery)) {
            throw new IllegalArgumentException("searchUsers needs a user query, not " + query);
        }
        return CrowdSearch.search(data, query, directoryId);
    }

    @Override
    public User updateUser(long directoryId, UserTemplate template)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        HostData.Directory directory = hostDirectory(directoryId);
        HostData.User user = hostUser(directoryId, template.getName());
        checkAllowed(directory, OperationType.UPDATE_USER);
        if (!Objects.equals(user.displayName, template.getDisplayName()) || !Objects.equals(user.email, template.getEmailAddress())) {
            data.updateUser(user, template.getDisplayName(), template.getEmailAddress());
        }
        data.setActive(user, template.isActive());
        return CrowdEntities.user(data, user);
    }

    @Override
    public void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
        HostData.Directory directory = hostDirectory(directoryId);
        HostData.User user = hostUser(directoryId, userName);
        checkAllowed(directory, OperationType.UPDATE_USER_ATTRIBUTE);
        attributes.forEach((name, values) -> data.setAttribute(user, name, new ArrayList<>(values)));
        CrowdServices.publish(new UserAttributeStoredEvent(CrowdEntities.user(data, user), attributes.keySet()));
    }

    @Override
    public void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException {
        HostData.Directory directory = hostDirectory(directoryId);
        HostData.User user = hostUser(directoryId, userName);
        checkAllowed(directory, OperationType.UPDATE_USER_ATTRIBUTE);
        // Removing a user attribute publishes no event in this stub, while Crowd publishes a
        // UserAttributeDeletedEvent.
        data.removeAttribute(user, attributeName);
    }

    @Override
    public GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException {
        return CrowdEntities.group(data, hostGroup(directoryId, groupName), directoryId);
    }

    @Override
    public <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        hostDirectory(directoryId);
        if (!(query instanceof GroupQuery)) {
            throw new IllegalArgumentException("searchGroups needs a group query, not " + query);
        }
        return CrowdSearch.search(data, query, directoryId);
    }

    @Override
    public Group addGroup(long directoryId, GroupTemplate template)
            throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException {
        HostData.Directory directory = hostDirectory(directoryId);
        checkAllowed(directory, OperationType.CREATE_GROUP);
        if (template.getName() == null || template.getName().isBlank()) {
            throw new InvalidGroupException("A group needs a name");
        }
        synchronized (data) {
            // This stub rejects the name if a group of that name exists in any directory, while
            // Crowd rejects it only when the group already exists in the given directory.
            if (data.group(template.getName()).isPresent()) {
                throw new InvalidGroupException("Group <" + template.getName() + "> already exists");
            }
            // The template's description is ignored and null is stored, while Crowd stores the
            // description from the template; this stub also publishes no GroupCreatedEvent, which
            // Crowd does.
            return CrowdEntities.group(data, data.addGroup(template.getName(), directoryId, null));
        }
    }

    @Override
    public void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException {
        HostData.Directory directory = hostDirectory(directoryId);
        HostData.Group group = hostGroup(directoryId, groupName);
        checkAllowed(directory, OperationType.UPDATE_GROUP_ATTRIBUTE);
        // Storing group attributes publishes no event in this stub, unlike Crowd, which publishes
        // a GroupAttributeStoredEvent.
        attributes.forEach((name, values) -> data.setGroupAttribute(group, name, new ArrayList<>(values)));
    }

    @Override
    public void removeGroupAttributes(long directoryId, String groupName, String attributeName)
            throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException {
        HostData.Directory directory = hostDirectory(directoryId);
        HostData.Group group = hostGroup(directoryId, groupName);
        checkAllowed(directory, OperationType.UPDATE_GROUP_ATTRIBUTE);
        // This stub publishes nothing here, while Crowd publishes a GroupAttributeDeletedEvent.
        data.removeGroupAttribute(group, attributeName);
    }

    @Override
    public boolean isUserDirectGroupMember(long directoryId, String userName, String groupName) throws DirectoryNotFoundException {
        hostDirectory(directoryId);
        return data.user(directoryId, userName).isPresent() && data.isMember(userName, groupName);
    }

    @Override
    public void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException {
        HostData.Directory directory = hostDirectory(directoryId);
        HostData.User user = hostUser(directoryId, userName);
        // The group is looked up by name across all of the host data, not within this directory,
        // while Crowd looks it up in the given directory and throws GroupNotFoundException if it
        // is not there.
        HostData.Group group = data.group(groupName)
                .orElseThrow(() -> new GroupNotFoundException("Group <" + groupName + "> does not exist"));
        checkAllowed(directory, OperationType.UPDATE_GROUP);
        if (data.addMembership(user.name, group.name)) {
            CrowdServices.publish(new GroupMembershipsCreatedEvent(List.of(user.name), group.name, MembershipType.GROUP_USER));
        }
    }

    @Override
    public void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipNotFoundException {
        HostData.Directory directory = hostDirectory(directoryId);
        HostData.User user = hostUser(directoryId, userName);
        HostData.Group group = data.group(groupName)
                .orElseThrow(() -> new GroupNotFoundException("Group <" + groupName + "> does not exist"));
        checkAllowed(directory, OperationType.UPDATE_GROUP);
        if (!data.removeMembership(user.name, group.name)) {
            throw new MembershipNotFoundException(user.name, group.name);
        }
        CrowdServices.publish(new GroupMembershipDeletedEvent(user.name, group.name, MembershipType.GROUP_USER));
    }
}
