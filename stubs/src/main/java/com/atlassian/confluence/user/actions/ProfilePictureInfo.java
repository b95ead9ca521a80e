/* Stand-in for the Confluence host API: the profile picture assigned to a user. */
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.pages.Attachment;

public class ProfilePictureInfo {
    private final Attachment attachment;

    public ProfilePictureInfo(Attachment attachment) {
        this.attachment = attachment;
    }

    public String getFileName() {
        return attachment.getFileName();
    }
}
