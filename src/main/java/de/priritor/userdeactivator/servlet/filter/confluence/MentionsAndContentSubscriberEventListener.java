/*
 * Listens for created and updated comments, pages, blog posts and XHTML plugin content, and grants
 * users temporary access-group membership when the running "conf" configuration is active and
 * names both optimized groups and an access group. Mentioned users are handled first: all mentions
 * for new content, and only newly added mentions for updates. If licenses are free, these users
 * join the access group for the shorter duration, and a mention event is then republished for each
 * of them. Next, watchers of the content, its space, blog-space subscribers and Better Blogs
 * watchers are collected, and the mentioned set returned by the first step is removed from them.
 * Remaining watchers in an optimized group get the longer duration. Event delivery only works
 * between afterPropertiesSet, which registers this bean with the publisher, and destroy, which
 * unregisters it.
 */
package de.priritor.userdeactivator.servlet.filter.confluence;

import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.content.event.PluginContentCreatedEvent;
import com.atlassian.confluence.content.event.PluginContentUpdatedEvent;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.atlassian.confluence.plugins.mentions.api.ConfluenceMentionEvent;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserResolver;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.helper.ConfluenceGroupHelper;
import de.priritor.userdeactivator.rest.ui.helper.LicenseOptimizerProcessor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Picked up by the Spring scanner as a Confluence component, and the InitializingBean and
 * DisposableBean callbacks tie event registration to the bean's lifecycle.
 */
@ConfluenceComponent
public class MentionsAndContentSubscriberEventListener implements InitializingBean, DisposableBean {
    private final EventPublisher eventPublisher;
    private final LicenseOptimizerMentionsFinder mentionFinder;
    private final ComponentProvider cp;
    private final UserManager userManager;
    private final UserAccessor userAccessor;
    private final ConfluenceAccessManager accessManager;
    private final PermissionManager permissionManager;
    private final Renderer renderer;
    private final LicenseOptimizerMentionsExcerptor licenseOptimizerMentionsExcerptor;
    private final ConfluenceUdUtil confluenceUdUtil;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    private final LicenseOptimizerProcessor licenseOptimizerProcessor;
    private final ConfluenceGroupHelper confluenceGroupHelper;
    /**
     * Fixed at construction; it decides which license buffer hasFreeAvailableLicenses passes, so a
     * later change in license type is not seen by this instance.
     */
    private final boolean isDataCenter;
    private final NotificationManager notificationManager;
    private final BetterBlogsIntegration betterBlogsIntegration;
    private static final Logger log = LoggerFactory.getLogger(MentionsAndContentSubscriberEventListener.class);
    /**
     * Duration in milliseconds handed to addConfluenceUserToAccessGroupTemporarily for users added
     * because they were mentioned.
     */
    private static final long MENTIONS_TEMPORARY_LICENSE_DURATION = 300000L; // 5 minutes
    /**
     * Longer duration in milliseconds used for watchers and subscribers added after a content
     * change.
     */
    private static final long UPDATES_TEMPORARY_LICENSE_DURATION = 900000L; // 15 minutes

    @Autowired
    public MentionsAndContentSubscriberEventListener(@ConfluenceImport EventPublisher eventPublisher, LicenseOptimizerMentionsFinder mentionFinder, UserManager userManager, @ConfluenceImport NotificationManager notificationManager, @ConfluenceImport UserAccessor userAccessor, @ConfluenceImport ConfluenceAccessManager accessManager, @ConfluenceImport PermissionManager permissionManager, @ConfluenceImport Renderer renderer, LicenseOptimizerMentionsExcerptor licenseOptimizerMentionsExcerptor, ConfluenceUdUtil confluenceUdUtil, ComponentProvider cp, LicenseOptimizerConfigurationService licenseOptimizerConfigurationService, LicenseOptimizerProcessor licenseOptimizerProcessor, ConfluenceGroupHelper confluenceGroupHelper, BetterBlogsIntegration betterBlogsIntegration) {
        this.eventPublisher = eventPublisher;
        this.mentionFinder = mentionFinder;
        this.cp = cp;
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.accessManager = accessManager;
        this.permissionManager = permissionManager;
        this.renderer = renderer;
        this.licenseOptimizerMentionsExcerptor = licenseOptimizerMentionsExcerptor;
        this.confluenceUdUtil = confluenceUdUtil;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
        // Read through the component provider's license limits once, so every later license check
        // uses this same value.
        this.isDataCenter = this.cp.ip.licenseLimits.isDataCenter();
        this.licenseOptimizerProcessor = licenseOptimizerProcessor;
        this.confluenceGroupHelper = confluenceGroupHelper;
        this.notificationManager = notificationManager;
        this.betterBlogsIntegration = betterBlogsIntegration;
    }

    @PostConstruct
    @Override
    public void afterPropertiesSet() {
        // Without this registration none of the @EventListener methods below ever receive an
        // event.
        this.eventPublisher.register(this);
    }

    @PreDestroy
    @Override
    public void destroy() {
        // Unregistering stops the publisher from calling this instance after the component is torn
        // down.
        this.eventPublisher.unregister(this);
    }

    @EventListener
    public void commentCreated(CommentCreateEvent event) {
        // A new comment has no earlier body, so every mention in it counts as new.
        this.processNewContentEvent(event.getComment());
    }

    @EventListener
    public void commentUpdated(CommentUpdateEvent event) {
        // Passing the original comment lets the finder compare bodies, so only mentions added by
        // this edit are acted on.
        this.processUpdatedContentEvent(event.getOriginalComment(), event.getComment());
    }

    @EventListener
    public void pageCreated(PageCreateEvent event) {
        // Skips only the case where notifications are suppressed and the trigger is link
        // refactoring together; a suppressed create with any other trigger is still processed.
        if (!event.isSuppressNotifications() || event.getUpdateTrigger() != PageUpdateTrigger.LINK_REFACTORING) {
            this.processNewContentEvent(event.getPage());
        }
    }

    @EventListener
    public void pageUpdated(PageUpdateEvent event) {
        this.processUpdatedContentEvent(event.getOriginalPage(), event.getPage());
    }

    @EventListener
    public void blogPostCreated(BlogPostCreateEvent event) {
        this.processNewContentEvent(event.getBlogPost());
    }

    @EventListener
    public void blogPostUpdated(BlogPostUpdateEvent event) {
        this.processUpdatedContentEvent(event.getOriginalBlogPost(), event.getBlogPost());
    }

    @EventListener
    public void pluginContentCreated(PluginContentCreatedEvent event) {
        CustomContentEntityObject content = event.getContent();
        // Custom content with any other default body type is ignored entirely.
        if (content.getDefaultBodyType() == BodyType.XHTML) {
            this.processNewContentEvent(content);
        }
    }

    @EventListener
    public void pluginContentUpdated(PluginContentUpdatedEvent event) {
        ContentEntityObject content = event.getContent();
        // The body type is checked on getContent, while the old and new objects passed on come
        // from getOld and getNew.
        if (content.getDefaultBodyType() == BodyType.XHTML) {
            this.processUpdatedContentEvent(event.getOld(), event.getNew());
        }
    }

    /**
     * Bails out with a debug log when the "conf" entry is missing or inactive, or when either the
     * optimized groups or the access group is empty. Otherwise it runs the mention step before the
     * watcher step, because the watcher step excludes the users the mention step returns.
     */
    private void processNewContentEvent(ContentEntityObject content) {
        if (this.licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf") && this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isActive()) {
            List<String> optimizedUsersGroups = this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").getOptimizedUsersGroups();
            String accessGroup = this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").getAccessGroup();
            if (!optimizedUsersGroups.isEmpty() && !accessGroup.isEmpty()) {
                // Takes every username mentioned anywhere in the body.
                Set<String> mentionedUserNames = this.mentionFinder.getMentionedUsernames(content.getBodyContent());
                Set<ConfluenceUser> mentionedConfluenceUsersAddedToAccessGroup = this.addMentionedUsersToAccessGroupAndRepublishMentionEvent(optimizedUsersGroups, accessGroup, mentionedUserNames, content);
                this.getAndAddSubscribingConfluenceUsers(optimizedUsersGroups, accessGroup, content, mentionedConfluenceUsersAddedToAccessGroup);
            } else {
                log.debug("License optimizer for Confluence has incomplete configuration");
            }
        } else {
            log.debug("License optimizer for Confluence is not enabled");
        }

    }

    /**
     * Mirrors processNewContentEvent for edits, but does nothing at all when the original entity
     * is null and also accepts a null optimized group list as incomplete configuration.
     */
    private void processUpdatedContentEvent(ContentEntityObject originalEntity, ContentEntityObject newEntity) {
        if (originalEntity != null) {
            if (this.licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf") && this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isActive()) {
                List<String> optimizedUsersGroups = this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").getOptimizedUsersGroups();
                String accessGroup = this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").getAccessGroup();
                if (optimizedUsersGroups != null && !optimizedUsersGroups.isEmpty() && !accessGroup.isEmpty()) {
                    // Only names present in the new body but absent from the old one are returned,
                    // so repeated mentions are not notified again.
                    Set<String> userNamesToNotify = this.mentionFinder.getNewMentionedUsernames(originalEntity.getBodyContent(), newEntity.getBodyContent());
                    Set<ConfluenceUser> mentionedConfluenceUsersAddedToAccessGroup = this.addMentionedUsersToAccessGroupAndRepublishMentionEvent(optimizedUsersGroups, accessGroup, userNamesToNotify, newEntity);
                    this.getAndAddSubscribingConfluenceUsers(optimizedUsersGroups, accessGroup, newEntity, mentionedConfluenceUsersAddedToAccessGroup);
                } else {
                    log.debug("License optimizer for Confluence has incomplete configuration");
                }
            } else {
                log.debug("License optimizer for Confluence is not enabled");
            }
        }

    }

    /**
     * Resolves names to users, dropping names that resolve to null and the author. A user is kept
     * if they have licensed access and VIEW permission on the content without exemptions, or if
     * they belong to any optimized group. An unlicensed member of an optimized group is therefore
     * kept without a permission check. Duplicate names collapse because the result is a set.
     */
    private Set<ConfluenceUser> getUsersWithViewPermission(Set<String> userNames, List<String> optimizedUsersGroups, ContentEntityObject content, ConfluenceUser author) {
        return userNames.stream().map(((ConfluenceUserResolver)this.userAccessor)::getUserByName).filter((user) -> {
            return user != null && (author == null || !author.equals(user)) && (this.accessManager.getUserAccessStatus(user).hasLicensedAccess() && this.permissionManager.hasPermissionNoExemptions(user, Permission.VIEW, content) || this.cp.ip.groupHelper.isUserInOneOfGroups(user.getKey(), optimizedUsersGroups));
        }).collect(Collectors.toSet());
    }

    private boolean hasFreeAvailableLicenses() {
        // Data Center passes the configured license buffer and Server passes the fixed
        // SERVER_LICENSE_BUFFER; the flag lets the processor limit how often available licenses
        // are queried.
        return this.licenseOptimizerProcessor.canAddToAccessGroup("conf", this.isDataCenter ? this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").getLicenseBuffer().intValue() : LicenseOptimizerProcessor.SERVER_LICENSE_BUFFER, this.licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isQueryAvailableLicensesEveryMinuteOnly());
    }

    private Set<ConfluenceUser> addMentionedUsersToAccessGroupAndRepublishMentionEvent(List<String> optimizedGroups, String accessGroup, Set<String> mentionedUserNames, ContentEntityObject content) {
        // The empty set returned here means the later watcher step removes nobody.
        if (mentionedUserNames.isEmpty()) {
            log.debug("Nobody needs to be mentioned");
            return Collections.emptySet();
        } else {
            // The author is whoever is current on this thread when the event fires; if that is
            // null, no user is excluded as author.
            ConfluenceUser contentAuthor = AuthenticatedUserThreadLocal.get();
            Set<ConfluenceUser> mentionedConfluenceUsers = this.getUsersWithViewPermission(mentionedUserNames, optimizedGroups, content, contentAuthor);
            Iterator<ConfluenceUser> iterator = mentionedConfluenceUsers.iterator();

            while(iterator.hasNext()) {
                ConfluenceUser confluenceUser = iterator.next();
                // Users already in the access group are removed, so they get no republished
                // mention from here and are not in the returned set.
                if (this.cp.ip.groupHelper.isUserInGroup(confluenceUser.getKey(), accessGroup)) {
                    iterator.remove();
                } else if (this.hasFreeAvailableLicenses()) {
                    // Group membership is changed inside executeActionAsAdminUser rather than as
                    // the triggering user.
                    this.confluenceGroupHelper.executeActionAsAdminUser(() -> {
                        this.confluenceUdUtil.addConfluenceUserToAccessGroupTemporarily(confluenceUser, accessGroup, MENTIONS_TEMPORARY_LICENSE_DURATION);
                    });
                }
            }

            // Every user left in the set is notified, whether or not a license could be assigned.
            this.sendMentions(mentionedConfluenceUsers, contentAuthor, content);
            return mentionedConfluenceUsers;
        }
    }

    /**
     * Builds an email-output conversion context and branches on content type. Comments render
     * their full body, while pages, blog posts and custom content render a per-recipient excerpt.
     * Recipients without a user profile are skipped. Each recipient's failure is logged and
     * caught, so one failure does not stop the rest.
     */
    public void sendMentions(Set<ConfluenceUser> mentionedUsers, ConfluenceUser author, ContentEntityObject content) {
        if (!mentionedUsers.isEmpty()) {
            RenderContext renderContext = new PageContext(content);
            // The email output type is set on the render context before it is wrapped, so every
            // render below produces email markup.
            renderContext.setOutputType("email");
            DefaultConversionContext context = new DefaultConversionContext(renderContext);
            ContentTypeEnum contentTypeEnum = ContentTypeEnum.forEntity(content);
            switch (contentTypeEnum) {
                case COMMENT:
                    for (ConfluenceUser commentRecipient : mentionedUsers) {
                        UserProfile mentionedUserProfile = this.userManager.getUserProfile(commentRecipient.getName());
                        if (mentionedUserProfile == null)
                            continue;
                        try {
                            // Rendering and publishing happen with the recipient as the current
                            // user rather than the author.
                            AuthenticatedUserThreadLocal.asUser(commentRecipient, () -> {
                                // Non-XHTML comment bodies publish the event with null markup.
                                String commentMention = content.getBodyContent().getBodyType() == BodyType.XHTML
                                    ? this.renderer.render(content, context) : null;
                                sendUserMention(content, mentionedUserProfile, author, commentMention);
                            });
                        } catch (Exception e) {
                            log.error("Error sending comment mention. recipient: {}, author:{}, content id: {}",
                                    commentRecipient.getKey(), author != null ? author.getKey() : null, content.getId(), e);
                        }
                    }
                    break;
                case PAGE:
                case BLOG:
                case CUSTOM:
                    for (ConfluenceUser pageRecipient : mentionedUsers) {
                        UserProfile mentionedUserProfile = this.userManager.getUserProfile(pageRecipient.getName());
                        if (mentionedUserProfile == null)
                            continue;
                        // The excerpt is computed before switching users, under the thread's
                        // current user, with the recipient passed explicitly.
                        String excerpt = this.licenseOptimizerMentionsExcerptor.getExcerpt(content, pageRecipient);
                        try {
                            AuthenticatedUserThreadLocal.asUser(pageRecipient, () -> {
                                // A blank or null excerpt yields null markup instead of rendering
                                // an empty string.
                                String mentionHtml = StringUtils.isNotBlank(excerpt) ? this.renderer.render(excerpt, context)
                                    : null;
                                sendUserMention(content, mentionedUserProfile, author, mentionHtml);
                            });
                        } catch (Exception e) {
                            log.error("Error sending custom mention. recipient: {}, author:{}, content id: {}",
                                    pageRecipient.getKey(), author != null ? author.getKey() : null, content.getId(), e);
                        }
                    }
                    break;
                // Any other content type publishes no mention events.
                default:
            }
        }
    }

    private void sendUserMention(ContentEntityObject content, UserProfile mentionedUserProfile, ConfluenceUser contentAuthor, String mentionHtml) {
        // This listener is the event source, and the event goes out on the same publisher it is
        // registered with.
        ConfluenceMentionEvent event = new ConfluenceMentionEvent(this, content, mentionedUserProfile, contentAuthor, mentionHtml);
        this.eventPublisher.publish(event);
    }

    /**
     * Gathers receivers of notifications on the content itself and on its space. For blog posts,
     * it also includes blog-typed space subscribers and Better Blogs watchers. Then it hands
     * whatever remains after removing the mentioned set to addContentSubscribersToAccessGroup.
     */
    private void getAndAddSubscribingConfluenceUsers(List<String> optimizedUsersGroups, String accessGroup, ContentEntityObject content, Set<ConfluenceUser> mentionedConfluenceUsersAddedToAccessGroup) {
        Set<ConfluenceUser> subscribingConfluenceUsers = new HashSet<>();
        for (Notification notification : this.notificationManager.getNotificationsByContent(content)) {
            ConfluenceUser subscribingUser = notification.getReceiver();
            log.debug("subscriber found: {}", subscribingUser.getName());
            subscribingConfluenceUsers.add(subscribingUser);
        }
        // Only pages, blog posts and comments set a space, so custom content contributes only its
        // direct content watchers.
        Space space = null;
        if (content instanceof Page) {
            Page page = (Page) content;
            space = page.getSpace();
        }
        if (content instanceof BlogPost) {
            BlogPost blogPost = (BlogPost) content;
            space = blogPost.getSpace();
        }
        if (content instanceof Comment) {
            Comment comment = (Comment) content;
            space = comment.getSpace();
        }
        if (space != null) {
            // A null type asks for space notifications without restricting them to one content
            // type.
            for (Notification notification : this.notificationManager.getNotificationsBySpaceAndType(space, null)) {
                subscribingConfluenceUsers.add(notification.getReceiver());
            }
            if (content instanceof BlogPost) {
                for (Notification notification : this.notificationManager.getNotificationsBySpaceAndType(space, ContentTypeEnum.BLOG)) {
                    ConfluenceUser subscribingUser = notification.getReceiver();
                    if (subscribingUser != null) {
                        log.debug("blog space subscriber found: {}", subscribingUser.getName());
                        subscribingConfluenceUsers.add(subscribingUser);
                    }
                }
            }
        }
        if (content instanceof BlogPost) {
            // For blog posts, the space from the earlier check is passed on, and null watchers
            // returned are skipped.
            for (ConfluenceUser watcher : this.betterBlogsIntegration.getUsersWatchingSpaceBlog(space)) {
                if (watcher != null) {
                    log.debug("better blogs group watcher found: {}", watcher.getName());
                    subscribingConfluenceUsers.add(watcher);
                }
            }
        }
        // With no watchers at all, nothing is added and only a debug line is logged.
        if (subscribingConfluenceUsers.isEmpty()) {
            log.debug("No watchers found");
        } else {
            // Mentioned users returned by the first step are dropped here, so the same user is not
            // added a second time with the longer duration.
            subscribingConfluenceUsers.removeAll(mentionedConfluenceUsersAddedToAccessGroup);
            this.addContentSubscribersToAccessGroup(subscribingConfluenceUsers, accessGroup, optimizedUsersGroups);
        }
    }

    /**
     * For each watcher, adds them only if they are not yet in the access group, belong to an
     * optimized group and a license is free. The license check runs last, so it is only queried
     * for otherwise eligible users. Unlike mentions, optimized-group membership is required here.
     */
    private void addContentSubscribersToAccessGroup(Set<ConfluenceUser> subscribingConfluenceUsers, String accessGroup, List<String> optimizedUsersGroups) {
        for (ConfluenceUser confluenceUser : subscribingConfluenceUsers) {
            if (!this.cp.ip.groupHelper.isUserInGroup(confluenceUser.getKey(), accessGroup) && this.cp.ip.groupHelper.isUserInOneOfGroups(confluenceUser.getKey(), optimizedUsersGroups) && this.hasFreeAvailableLicenses()) {
                this.confluenceGroupHelper.executeActionAsAdminUser(() -> {
                    this.confluenceUdUtil.addConfluenceUserToAccessGroupTemporarily(confluenceUser, accessGroup, UPDATES_TEMPORARY_LICENSE_DURATION);
                });
            }
        }

    }
}
