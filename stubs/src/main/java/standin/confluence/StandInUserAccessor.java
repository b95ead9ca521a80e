/*
 * Stand-in for Confluence's UserAccessor: users, groups and memberships read from and written to
 * standin.HostData (every change is logged there); profile pictures are kept in ConfluenceContent.
 */
package standin.confluence;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;

import java.util.List;
import java.util.Objects;

import standin.HostData;

public class StandInUserAccessor implements UserAccessor {
    private final HostData data;
    private final ConfluenceContent content;

    public StandInUserAccessor(HostData data, ConfluenceContent content) {
        this.data = data;
        this.content = content;
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return ConfluenceUsers.byName(data, name);
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        return ConfluenceUsers.byKey(data, key);
    }

    @Override
    public ConfluenceUser getExistingUserByKey(UserKey key) {
        return ConfluenceUsers.byKey(data, key);
    }

    @Override
    public Group getGroup(String name) {
        return ConfluenceUsers.group(data, name);
    }

    @Override
    public Group createGroup(String name) {
        Group existing = getGroup(name);
        if (existing != null) {
            return existing;
        }
        // New groups go into the first active, writable directory.
        long directoryId = data.directories.stream().filter(d -> d.active && d.writable).mapToLong(d -> d.id).findFirst().orElse(1L);
        data.addGroup(name, directoryId, "");
        return getGroup(name);
    }

    @Override
    public void addMembership(Group group, ConfluenceUser user) {
        data.addMembership(user.getName(), group.getName());
    }

    @Override
    public void removeMembership(Group group, ConfluenceUser user) {
        data.removeMembership(user.getName(), group.getName());
    }

    @Override
    public List<ConfluenceUser> getMembers(Group group) {
        return data.members(group.getName()).stream().map(this::getUserByName).filter(Objects::nonNull).toList();
    }

    @Override
    public List<String> getMemberNamesAsList(Group group) {
        return data.members(group.getName());
    }

    @Override
    public int countLicenseConsumingUsers() {
        return data.usedSeats(ConfluenceAccess.APPLICATION_KEY);
    }

    @Override
    public void setUserProfilePicture(ConfluenceUser user, Attachment attachment) {
        synchronized (content) {
            content.profilePictures.put(user.getKey().getStringValue(), attachment);
        }
        ConfluenceUser actor = AuthenticatedUserThreadLocal.get();
        data.record("profile-picture-set", user.getName(), attachment.getFileName() + " by " + (actor == null ? "anonymous" : actor.getName()));
    }

    @Override
    public ProfilePictureInfo getUserProfilePicture(ConfluenceUser user) {
        Attachment attachment;
        synchronized (content) {
            attachment = content.profilePictures.get(user.getKey().getStringValue());
        }
        // With no picture stored this stub returns null, unlike Confluence, which returns the info
        // of the default profile picture.
        return attachment == null ? null : new ProfilePictureInfo(attachment);
    }
}
