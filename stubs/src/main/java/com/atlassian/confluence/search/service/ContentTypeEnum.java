/* Stand-in for the Confluence host API: the content types. */
package com.atlassian.confluence.search.service;

import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.PersonalInformation;

public enum ContentTypeEnum {
    /**
     * Confluence's enum also has other types, such as ATTACHMENT.
     */
    PAGE, BLOG, COMMENT, CUSTOM, PERSONAL_INFORMATION;

    public static ContentTypeEnum forEntity(ContentEntityObject entity) {
        if (entity instanceof Page) {
            return PAGE;
        }
        if (entity instanceof BlogPost) {
            return BLOG;
        }
        if (entity instanceof Comment) {
            return COMMENT;
        }
        if (entity instanceof CustomContentEntityObject) {
            return CUSTOM;
        }
        if (entity instanceof PersonalInformation) {
            return PERSONAL_INFORMATION;
        }
        throw new IllegalArgumentException("Unknown content type " + entity);
    }
}
