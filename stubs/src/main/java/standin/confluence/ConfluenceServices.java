/*
 * Stand-in for the Confluence host's service registry: creates the Confluence services over
 * standin.HostData and ConfluenceContent and hands them to the host; also the host-side ways to
 * cause Confluence events (a failed login, a page, blog post or comment saved).
 */
package standin.confluence;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.security.LoginFailedEvent;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.atlassian.confluence.plugins.mentions.api.ConfluenceMentionEvent;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.Host;

public final class ConfluenceServices {
    private static final Logger log = LoggerFactory.getLogger("standin.confluence");

    private ConfluenceServices() {
    }

    /** Creates the Confluence services and provides them to the host (only when the host is Confluence). */
    public static void register(Host host) {
        if (!host.is("confluence")) {
            return;
        }
        ConfluenceContent content = new ConfluenceContent(host.data);
        ConfluenceAccess access = new ConfluenceAccess(host.data, content);
        ConfluenceContentServices contentServices = new ConfluenceContentServices(host.data, content);
        ConfluenceUserServices userServices = new ConfluenceUserServices(host.data, content);

        host.provide(ConfluenceContent.class, content);
        host.provide(ConfluenceUserServices.class, userServices);
        host.provide(UserAccessor.class, new StandInUserAccessor(host.data, content));
        host.provide(ConfluenceAccessManager.class, access.accessManager());
        host.provide(SpacePermissionManager.class, access.spacePermissions());
        host.provide(PermissionManager.class, access.permissions());
        host.provide(SpaceManager.class, access.spaces());
        host.provide(PageManager.class, contentServices.new Pages());
        host.provide(NotificationManager.class, contentServices.new Notifications());
        host.provide(ContentPropertyManager.class, contentServices.new ContentProperties());
        host.provide(AttachmentManager.class, contentServices.new Attachments());
        host.provide(ConfluenceIndexer.class, contentServices.new Indexer());
        host.provide(PersonalInformationManager.class, contentServices.new PersonalInformations());
        host.provide(UserDetailsManager.class, userServices.new UserDetails());
        host.provide(LoginManager.class, userServices.new Logins());
        host.provide(Renderer.class, new ConfluenceRenderer(host.data));
        host.provide(ClusterManager.class, new ConfluenceSystem.Cluster());
        host.provide(SystemInformationService.class, new ConfluenceSystem.SystemInformation(host.home.resolve("db")));

        if (host.services().containsKey(EventPublisher.class)) {
            host.service(EventPublisher.class).register(new MentionRecorder(host));
        }
    }

    /** Publishes the failed-login event for the user name. */
    public static void onFailedLogin(Host host, String userName) {
        host.service(EventPublisher.class).publish(new LoginFailedEvent(host, userName));
    }

    /** Records the user's successful login now (Confluence's last successful login date). */
    public static void onSuccessfulLogin(Host host, String userName) {
        host.service(ConfluenceUserServices.class).recordSuccessfulLogin(userName);
    }

    /**
     * Creates a page in the space as the creator and publishes the page-created event (while the
     * creator is the thread's logged-in user, as when the creator saves it in the editor).
     */
    public static Page createPage(Host host, String spaceKey, String title, String storageBody, String creatorName) {
        Page page = store(host, spaceKey, creatorName, (content, id) -> new Page(id, title, xhtml(storageBody), content.spaces.get(spaceKey).space, creatorName));
        publishAs(host, creatorName, new PageCreateEvent(host, page, PageUpdateTrigger.EDIT_PAGE, false));
        return page;
    }

    /** Creates a blog post in the space as the creator and publishes the blog-post-created event. */
    public static BlogPost createBlogPost(Host host, String spaceKey, String title, String storageBody, String creatorName) {
        BlogPost post = store(host, spaceKey, creatorName, (content, id) -> new BlogPost(id, title, xhtml(storageBody), content.spaces.get(spaceKey).space, creatorName));
        publishAs(host, creatorName, new BlogPostCreateEvent(host, post));
        return post;
    }

    /** Replaces a page's body as the editor and publishes the page-updated event with the previous version. */
    public static Page updatePage(Host host, long pageId, String storageBody, String editorName) {
        ConfluenceContent content = host.service(ConfluenceContent.class);
        requireUser(host, editorName);
        Page original;
        Page page;
        synchronized (content) {
            if (!(content.pages.get(pageId) instanceof Page found)) {
                throw new IllegalArgumentException("No Confluence page " + pageId);
            }
            page = found;
            // Confluence keeps the old body as a historical version and raises the version number.
            // Here the page object is changed in place, and only this copy, handed to the event as
            // the original, keeps the previous body.
            original = new Page(page.getId(), page.getTitle(), page.getBodyContent(), page.getSpace(), page.getCreatorName());
            page.setBodyContent(xhtml(storageBody));
        }
        host.data.record("confluence-page-updated", editorName, page.toString());
        publishAs(host, editorName, new PageUpdateEvent(host, original, page));
        return page;
    }

    /** Adds a comment to a page or blog post as the creator and publishes the comment-created event. */
    public static Comment addComment(Host host, long pageId, String storageBody, String creatorName) {
        ConfluenceContent content = host.service(ConfluenceContent.class);
        requireUser(host, creatorName);
        Comment comment;
        synchronized (content) {
            AbstractPage container = content.pages.get(pageId);
            if (container == null) {
                throw new IllegalArgumentException("No Confluence page " + pageId);
            }
            comment = new Comment(content.nextId(), xhtml(storageBody), container, creatorName);
            content.comments.put(comment.getId(), comment);
            content.contentWatchers.put(comment.getId(), new ArrayList<>());
        }
        host.data.record("confluence-comment-added", creatorName, comment.toString());
        publishAs(host, creatorName, new CommentCreateEvent(host, comment));
        return comment;
    }

    private interface Factory<T extends AbstractPage> {
        T create(ConfluenceContent content, long id);
    }

    private static <T extends AbstractPage> T store(Host host, String spaceKey, String creatorName, Factory<T> factory) {
        ConfluenceContent content = host.service(ConfluenceContent.class);
        requireUser(host, creatorName);
        T page;
        synchronized (content) {
            if (!content.spaces.containsKey(spaceKey)) {
                throw new IllegalArgumentException("No Confluence space " + spaceKey);
            }
            page = factory.create(content, content.nextId());
            content.pages.put(page.getId(), page);
            content.contentWatchers.put(page.getId(), new ArrayList<>());
        }
        host.data.record("confluence-content-created", creatorName, page + " in " + spaceKey);
        return page;
    }

    private static void requireUser(Host host, String userName) {
        if (host.data.user(userName).isEmpty()) {
            throw new IllegalArgumentException("No user " + userName);
        }
    }

    private static BodyContent xhtml(String storageBody) {
        return new BodyContent(storageBody == null ? "" : storageBody, BodyType.XHTML);
    }

    private static void publishAs(Host host, String userName, Object event) {
        ConfluenceUser user = ConfluenceUsers.byName(host.data, userName);
        AuthenticatedUserThreadLocal.asUser(user, () -> host.service(EventPublisher.class).publish(event));
    }

    /** Confluence's side of a mention: the notification to the mentioned user, written to the host log. */
    public static final class MentionRecorder {
        private final Host host;

        MentionRecorder(Host host) {
            this.host = host;
        }

        @EventListener
        public void onMention(ConfluenceMentionEvent event) {
            ConfluenceUser author = event.getMentionAuthor();
            host.data.record("mention-notified", event.getMentionedUserProfile().getUsername(),
                    event.getContent() + " by " + (author == null ? "anonymous" : author.getName())
                            + (event.getMentionHtml() == null ? " (no excerpt)" : ": " + event.getMentionHtml()));
        }
    }
}
