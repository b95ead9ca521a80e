/* Stand-in for the Confluence host API: the watches (notifications) on content and spaces. */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

public interface NotificationManager {
    /** The watchers of the content. */
    List<Notification> getNotificationsByContent(ContentEntityObject content);

    /** The watchers of the space for one content type; null type: the watchers of the whole space. */
    List<Notification> getNotificationsBySpaceAndType(Space space, ContentTypeEnum type);
}
