/*
 * Sends one warning mail to a single user before the account is deactivated or the user is removed
 * from groups. send resolves the profile from the user key attribute, and stops when no days are
 * left or no profile or email is found. It builds a template context with absolute profile and
 * login links, a days-left phrase, and the affected groups in group-removal mode. It then chooses
 * a default or configured subject, renders the configured template, and sends only non-empty
 * output.
 */
package de.priritor.userdeactivator.email;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.userdeactivator.configuration.UserDeactivatorAppProperties;
import de.priritor.userdeactivator.email.service.EmailService;
import de.priritor.userdeactivator.model.AutoDeactivateConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class SoonDeactivateEmailHandler {
    private static final Logger log = LoggerFactory.getLogger(SoonDeactivateEmailHandler.class);
    private static final String MAIL_SUBJECT_PROPERTY = "subject";
    /**
     * Serves both as the property name read from UserDeactivatorAppProperties and as the context
     * key the template sees.
     */
    private static final String APP_NAME_PROPERTY = "applicationName";

    private final ApplicationProperties applicationProperties;
    private final TemplateRenderer templateRenderer;
    private final LoginUriProvider loginUriProvider;
    private final UserManager userManager;
    private final EmailService emailService;

    /**
     * The I18nResolver parameter is accepted but not kept; subjects here are built from literal
     * text.
     */
    @Inject
    public SoonDeactivateEmailHandler(
            @ComponentImport ApplicationProperties applicationProperties, @ComponentImport TemplateRenderer
            templateRenderer, @ComponentImport I18nResolver i18nResolver,
            @ComponentImport LoginUriProvider loginUriProvider, @ComponentImport UserManager userManager, EmailService
            emailService) {
        this.applicationProperties = applicationProperties;
        this.templateRenderer = templateRenderer;
        this.loginUriProvider = loginUriProvider;
        this.userManager = userManager;
        this.emailService = emailService;
    }

    public void send(AtlasUser user, long daysUntilDeactivation, AutoDeactivateConfiguration conf) {

        // Only zero is skipped; negative values pass through and are rendered as they are.
        if (daysUntilDeactivation == 0L) {
            log.debug("Not sending email to user because days left are zero.");
            return;
        }

        Optional<String> userKey = user.get("ATTR_USER_KEY");
        UserProfile profile = null;
        if (userKey.isPresent()) {
            profile = userManager.getUserProfile(new UserKey(userKey.get()));
        }

        // A user without a key attribute, without a profile, or without an email ends here at
        // error level.
        if (profile == null || profile.getEmail() == null) {
            log.error("Could not retrieve user profile or email");
            return;
        }

        String email = profile.getEmail();

        if (email == null) {
            log.info("Soon deactivate email handler: omitting user without email. User: {}", profile.getUsername());
            return;
        }

        log.debug("Soon deactivate email handler: sending email. User: {}, days left: {}, email: {}", profile.getUsername
                (), daysUntilDeactivation, email);

        String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);

        URI userProfileUri = profile.getProfilePageUri();

        Map<String, Object> bodyContext = new HashMap<>();
        bodyContext.put(APP_NAME_PROPERTY, UserDeactivatorAppProperties.getProperty(APP_NAME_PROPERTY));
        bodyContext.put("email", email);
        bodyContext.put("fullName", profile.getFullName());
        // A relative profile URI has no scheme, so the canonical base URL is put in front. For
        // example, a base URL followed by "/profile" yields one absolute link. An absolute URI is
        // used unchanged.
        bodyContext.put("userProfileUri", userProfileUri.getScheme() == null ? baseUrl + userProfileUri :
                userProfileUri);

        if (profile.getProfilePictureUri() != null)
            bodyContext.put("userAvatarUri", profile.getProfilePictureUri());
        // The login URI takes the profile URI as its target and gets the same base-URL prefix when
        // it is relative.
        bodyContext.put("loginUri", loginUriProvider.getLoginUri(userProfileUri).getScheme() == null ? baseUrl +
                loginUriProvider.getLoginUri(userProfileUri) : loginUriProvider.getLoginUri(userProfileUri));
        bodyContext.put("deactivationMode", conf.getDeactivationMode());

        // 1 gives "1 day" and 5 gives "5 days"; the phrase appears in both the default subject and
        // the template.
        String daysLeft = daysUntilDeactivation == 1L ? (daysUntilDeactivation + " day") : (daysUntilDeactivation + " " +
                "days");

        bodyContext.put("daysLeft", daysLeft);

        String mailSubject;
        // DISABLE mode announces expiry; every other mode is worded as a modification and adds the
        // group details.
        if (conf.getDeactivationMode() == AutoDeactivateConfiguration.DeactivationMode.DISABLE) {
            mailSubject = "Your " + UserDeactivatorAppProperties.getProperty(APP_NAME_PROPERTY) + " account is " +
                    "about to expire in " + daysLeft + "!";
        }
        else {
            mailSubject = "Your " + UserDeactivatorAppProperties.getProperty(APP_NAME_PROPERTY) + " account is about " +
                    "to be modified in " + daysLeft + "!";

            // Only groups the user is in and that are configured for removal remain. For example,
            // user groups {jira-users, devs} and configured {devs, qa} give {devs}, which is
            // worded as "group".
            Set<String> removedGroups = user.getAttributeValues("ATTR_GROUPS");
            // retainAll changes the set returned by getAttributeValues in place.
            removedGroups.retainAll(conf.getGroupsToRemoveFrom());

            // An empty intersection yields "groups" and an empty group string.
            String groupOrGroups = removedGroups.size() == 1 ? "group" : "groups";

            String groupsToBeRemoved = String.join(", ", removedGroups);

            bodyContext.put("groupOrGroups", groupOrGroups);
            bodyContext.put("removedFromGroupsString", groupsToBeRemoved);
        }

        // A configured subject replaces the default only when it is not blank, and it is then used
        // untrimmed.
        if (conf.getBeforeEmailSubject() != null && !conf.getBeforeEmailSubject().trim().isEmpty()) {
            mailSubject = conf.getBeforeEmailSubject();
        }

        // The subject is added after the override, so the template and the mail header get the
        // same text.
        bodyContext.put(MAIL_SUBJECT_PROPERTY, mailSubject);

        String renderedTemplate;

        try {
            // The configured template text itself is rendered as the template source, not looked
            // up as a resource path.
            renderedTemplate = templateRenderer.renderFragment(conf.getBeforeEmailTemplate(), bodyContext);
        } catch (RenderingException renderingException) {
            log.error("Soon deactivate email handler: problem with rendering the template. Template: {}, context: {}",
                    conf.getBeforeEmailTemplate(), bodyContext, renderingException);
            return;
        }

        // A null or empty result sends nothing and logs nothing.
        if (renderedTemplate != null && !renderedTemplate.isEmpty()) {
            emailService.sendHtmlEmail(mailSubject, renderedTemplate, email);
        }
    }
}
