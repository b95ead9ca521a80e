/* Stand-in for the Confluence host API: Confluence's user and group accessor. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;

import java.util.List;

public interface UserAccessor extends ConfluenceUserResolver {
    /** The user with this key, or null. */
    ConfluenceUser getUserByKey(UserKey key);

    /** The user with this key, or null. */
    ConfluenceUser getExistingUserByKey(UserKey key);

    /** The group with this name, or null. */
    Group getGroup(String name);

    /** Creates the group (or returns the existing one). */
    Group createGroup(String name);

    void addMembership(Group group, ConfluenceUser user);

    void removeMembership(Group group, ConfluenceUser user);

    List<ConfluenceUser> getMembers(Group group);

    List<String> getMemberNamesAsList(Group group);

    /** Number of users that hold a Confluence licence seat. */
    int countLicenseConsumingUsers();

    void setUserProfilePicture(ConfluenceUser user, Attachment attachment);

    /** The picture assigned to the user, or null when none is assigned. */
    ProfilePictureInfo getUserProfilePicture(ConfluenceUser user);
}
