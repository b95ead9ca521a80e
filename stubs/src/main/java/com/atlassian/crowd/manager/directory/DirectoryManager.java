/* Stand-in for the Crowd directory manager API: users, groups, attributes and memberships per user directory. */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DirectoryManager {
    /** All directories in their configured order. */
    List<Directory> findAllDirectories();

    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

    User findUserByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    /** Users of the directory matching the query (a UserQuery), sorted by name. */
    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    /** Changes the active flag, e-mail address and display name of the user. */
    User updateUser(long directoryId, UserTemplate user)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException, OperationFailedException;

    void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException, OperationFailedException;

    /** Groups of the directory matching the query (a GroupQuery), sorted by name. */
    <T> List<T> searchGroups(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    Group addGroup(long directoryId, GroupTemplate group)
            throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException;

    void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, GroupNotFoundException, OperationFailedException, DirectoryNotFoundException;

    void removeGroupAttributes(long directoryId, String groupName, String attributeName)
            throws DirectoryPermissionException, GroupNotFoundException, OperationFailedException, DirectoryNotFoundException;

    boolean isUserDirectGroupMember(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, OperationFailedException;

    void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            OperationFailedException;

    void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipNotFoundException, OperationFailedException;
}
