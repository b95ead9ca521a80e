/*
 * Stand-in for Confluence's content services (PageManager, NotificationManager,
 * ContentPropertyManager, AttachmentManager, ConfluenceIndexer, PersonalInformationManager), working
 * on the in-memory ConfluenceContent; every write is logged in standin.HostData. Each service is
 * a separate object, so each is the only bean of its type in the plugin's context.
 */
package standin.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.sal.api.user.UserKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.HostData;

public class ConfluenceContentServices {
    private static final Logger log = LoggerFactory.getLogger("standin.confluence");

    private final HostData data;
    private final ConfluenceContent content;
    /** Data of the stored attachments. */
    private final Map<Attachment, byte[]> attachmentData = new IdentityHashMap<>();
    /** content id -> time of the last indexing */
    private final Map<Long, Long> indexed = new LinkedHashMap<>();

    public ConfluenceContentServices(HostData data, ConfluenceContent content) {
        this.data = data;
        this.content = content;
    }

    /** The user a personal information belongs to, for the change log; null for other content. */
    private String ownerName(ContentEntityObject entity) {
        if (entity instanceof PersonalInformation pi) {
            return data.userByKey(pi.getUserKey().getStringValue()).map(u -> u.name).orElse(null);
        }
        return null;
    }

    public final class Pages implements PageManager {
        @Override
        public AbstractPage getById(long id) {
            synchronized (content) {
                return content.pages.get(id);
            }
        }
    }

    public final class Notifications implements NotificationManager {
        @Override
        public List<Notification> getNotificationsByContent(ContentEntityObject entity) {
            List<String> watchers;
            synchronized (content) {
                watchers = new ArrayList<>(content.contentWatchers.getOrDefault(entity.getId(), List.of()));
            }
            return notifications(watchers);
        }

        @Override
        public List<Notification> getNotificationsBySpaceAndType(Space space, ContentTypeEnum type) {
            List<String> watchers = new ArrayList<>();
            synchronized (content) {
                ConfluenceContent.SpaceEntry entry = content.space(space);
                if (entry != null) {
                    if (type == null) {
                        watchers.addAll(entry.watchers);
                    } else if (type == ContentTypeEnum.BLOG) {
                        watchers.addAll(entry.blogWatchers);
                    }
                }
            }
            return notifications(watchers);
        }

        private List<Notification> notifications(List<String> userNames) {
            return userNames.stream().map(name -> ConfluenceUsers.byName(data, name)).filter(Objects::nonNull).map(Notification::new).toList();
        }
    }

    public final class ContentProperties implements ContentPropertyManager {
        @Override
        public String getStringProperty(ContentEntityObject entity, String key) {
            synchronized (content) {
                return content.contentProperties.getOrDefault(entity.getId(), Map.of()).get(key);
            }
        }

        @Override
        public void setStringProperty(ContentEntityObject entity, String key, String value) {
            synchronized (content) {
                content.contentProperties.computeIfAbsent(entity.getId(), id -> new LinkedHashMap<>()).put(key, value);
            }
            data.record("content-property-written", ownerName(entity), entity + " " + key + "=" + value);
        }

        @Override
        public void removeProperty(ContentEntityObject entity, String key) {
            boolean removed;
            synchronized (content) {
                Map<String, String> properties = content.contentProperties.get(entity.getId());
                removed = properties != null && properties.remove(key) != null;
            }
            if (removed) {
                data.record("content-property-removed", ownerName(entity), entity + " " + key);
            }
        }
    }

    public final class Attachments implements AttachmentManager {
        @Override
        public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject entity) {
            synchronized (content) {
                return new ArrayList<>(content.attachments.getOrDefault(entity.getId(), List.of()));
            }
        }

        @Override
        public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream in) throws IOException {
            ContentEntityObject container = Objects.requireNonNull(attachment.getContainer(), "attachment without container");
            byte[] bytes = in.readAllBytes();
            synchronized (content) {
                List<Attachment> list = content.attachments.computeIfAbsent(container.getId(), id -> new ArrayList<>());
                // A new version replaces the one it follows (or one of the same name).
                list.removeIf(a -> a == previousVersion || Objects.equals(a.getFileName(), attachment.getFileName()));
                list.add(attachment);
                attachmentData.put(attachment, bytes);
            }
            data.record("attachment-saved", ownerName(container), container + " " + attachment + ", " + bytes.length + " bytes");
        }

        @Override
        public void removeAttachmentFromServer(Attachment attachment) {
            boolean removed;
            synchronized (content) {
                List<Attachment> list = attachment.getContainer() == null ? null : content.attachments.get(attachment.getContainer().getId());
                removed = list != null && list.remove(attachment);
                attachmentData.remove(attachment);
            }
            if (removed) {
                data.record("attachment-removed", ownerName(attachment.getContainer()), attachment.getContainer() + " " + attachment);
            }
        }
    }

    public final class Indexer implements ConfluenceIndexer {
        @Override
        public void index(ContentEntityObject entity) {
            // Only the time of the call is noted for the content id, and a line is logged.
            // Confluence's indexer adds the content to the search index; here nothing becomes
            // searchable.
            synchronized (indexed) {
                indexed.put(entity.getId(), System.currentTimeMillis());
            }
            log.info("Confluence indexed {}", entity);
        }
    }

    public final class PersonalInformations implements PersonalInformationManager {
        @Override
        public boolean hasPersonalInformation(UserKey userKey) {
            synchronized (content) {
                return userKey != null && content.personalInformation.containsKey(userKey.getStringValue());
            }
        }

        @Override
        public PersonalInformation getOrCreatePersonalInformation(ConfluenceUser user) {
            String key = user.getKey().getStringValue();
            synchronized (content) {
                PersonalInformation existing = content.personalInformation.get(key);
                if (existing != null) {
                    return existing;
                }
                PersonalInformation created = new PersonalInformation(content.nextId(), user.getKey());
                content.personalInformation.put(key, created);
                log.info("Confluence created personal information {} for {}", created.getId(), user.getName());
                return created;
            }
        }
    }
}
