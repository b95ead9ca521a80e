/* Stand-in for the Confluence host API: published to notify a user mentioned in content. */
package com.atlassian.confluence.plugins.mentions.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserProfile;

import java.util.EventObject;

public class ConfluenceMentionEvent extends EventObject {
    private final ContentEntityObject content;
    private final UserProfile mentionedUserProfile;
    private final ConfluenceUser mentionAuthor;
    private final String mentionHtml;

    public ConfluenceMentionEvent(Object source, ContentEntityObject content, UserProfile mentionedUserProfile, ConfluenceUser mentionAuthor, String mentionHtml) {
        super(source);
        this.content = content;
        this.mentionedUserProfile = mentionedUserProfile;
        this.mentionAuthor = mentionAuthor;
        this.mentionHtml = mentionHtml;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public UserProfile getMentionedUserProfile() {
        return mentionedUserProfile;
    }

    public ConfluenceUser getMentionAuthor() {
        return mentionAuthor;
    }

    public String getMentionHtml() {
        return mentionHtml;
    }
}
