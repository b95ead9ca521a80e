/*
 * Stand-in for Jira's user avatars (AvatarManager, AvatarService): stored images and the avatar
 * assigned to each user, in memory; storing and assigning are logged through HostData.record.
 */
package standin.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import standin.HostData;

public final class JiraAvatars {
    private final HostData data;
    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<Long, StoredAvatar> avatars = new ConcurrentHashMap<>();
    /** user key -> avatar id; absent: the default avatar */
    private final Map<String, Long> assigned = new ConcurrentHashMap<>();

    public JiraAvatars(HostData data) {
        this.data = data;
    }

    record StoredAvatar(Long id, String fileName, String contentType, String ownerKey, byte[] image) implements Avatar {
        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getFileName() {
            return fileName;
        }
    }

    private HostData.User user(ApplicationUser user) {
        HostData.User u = JiraUsers.hostUser(data, user);
        if (u == null) {
            throw new IllegalArgumentException("Unknown user " + user);
        }
        return u;
    }

    public final AvatarManager manager = new AvatarManager() {
        @Override
        public Avatar create(String fileName, String contentType, ApplicationUser owner, InputStream image) throws IOException {
            HostData.User u = user(owner);
            StoredAvatar avatar = new StoredAvatar(ids.incrementAndGet(), fileName, contentType, u.getKey(), image.readAllBytes());
            avatars.put(avatar.id(), avatar);
            data.record("avatar-stored", u.name, fileName + " (" + contentType + ", " + avatar.image().length + " bytes)");
            return avatar;
        }
    };

    /** A user sees any avatar; only the user or an administrator may assign one. */
    public final AvatarService service = new AvatarService() {
        @Override
        public Avatar getAvatar(ApplicationUser remoteUser, ApplicationUser avatarUser) {
            // A user with no assigned avatar, or a null user, gives null in this stub, unlike
            // Jira's AvatarService, which returns the default avatar instead (the anonymous one
            // for a null user).
            Long id = avatarUser == null ? null : assigned.get(avatarUser.getKey());
            return id == null ? null : avatars.get(id);
        }

        @Override
        public void setCustomUserAvatar(ApplicationUser remoteUser, ApplicationUser user, Long avatarId) {
            HostData.User actor = user(remoteUser);
            HostData.User target = user(user);
            // A refusal throws IllegalArgumentException here, where Jira's AvatarService throws
            // NoPermissionException.
            if (!actor.getKey().equals(target.getKey()) && !data.isAdmin(actor.name)) {
                throw new IllegalArgumentException(actor.name + " may not change the avatar of " + target.name);
            }
            if (avatarId == null) {
                assigned.remove(target.getKey());
                data.record("avatar-reset", target.name, "by " + actor.name);
                return;
            }
            StoredAvatar avatar = avatars.get(avatarId);
            if (avatar == null) {
                throw new IllegalArgumentException("Unknown avatar " + avatarId);
            }
            assigned.put(target.getKey(), avatarId);
            data.record("avatar-set", target.name, avatar.fileName() + " by " + actor.name);
        }
    };
}
