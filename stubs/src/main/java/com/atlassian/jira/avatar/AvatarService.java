/* Stand-in for the Jira host API: the avatars assigned to Jira users. */
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

public interface AvatarService {
    /** The avatar the user has, as seen by remoteUser; null when the user has the default avatar. */
    Avatar getAvatar(ApplicationUser remoteUser, ApplicationUser avatarUser);

    /** Assigns the stored avatar to the user; a null avatarId gives the user the default avatar again. */
    void setCustomUserAvatar(ApplicationUser remoteUser, ApplicationUser user, Long avatarId);
}
