/*
 * Builds and mails one summary report after a deactivation or group-removal run. send sorts each
 * AtlasUserResult into a success list or an error list, attaching the user profile and
 * last-activity time. It then fills a template context with a localized subject and summary, and
 * adds license limit details on Jira Data Center. The report template is rendered once and the
 * same body is mailed to every recipient. Reading a user's last activity also removes that user's
 * entry from UserLastActivityCache.
 */
package de.priritor.userdeactivator.email;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.userdeactivator.configuration.UserDeactivatorAppProperties;
import de.priritor.userdeactivator.email.objects.UserProcessedWithErrors;
import de.priritor.userdeactivator.email.objects.UserSuccessfullyProcessed;
import de.priritor.userdeactivator.email.service.EmailService;
import de.priritor.userdeactivator.lastactivity.UserLastActivityCache;
import de.priritor.userdeactivator.licenselimits.LicenseLimits;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AutoDeactivateEmailHandler {

    private static final Logger log = LoggerFactory.getLogger(AutoDeactivateEmailHandler.class);
    /**
     * Two-digit day, short month text, two-digit year and 24-hour time; the month text follows the
     * JVM default locale because no locale is passed.
     */
    private static final String DATE_FORMAT_SMALL_DATE_TIME = "dd/MMM/yy HH:mm";
    /**
     * This is an i18n key, not a path: the template path is looked up through i18nResolver at
     * render time.
     */
    private static final String EMAIL_TEMPLATE_PATH_EMAIL_REPORT = "userdeactivator.email.template.path.email.report";


    private static final String PROPERTY_DEACTIVATE_REPORT_SUBJECT = "userdeactivator.mail.report" +
            ".deactivate.subject";
    private static final String PROPERTY_DEACTIVATE_REPORT_CONTENT = "userdeactivator.mail.report" +
            ".deactivate.content";
    private static final String PROPERTY_GROUP_REMOVAL_REPORT_SUBJECT = "userdeactivator.mail" +
            ".report.groupremoval.subject";
    private static final String PROPERTY_GROUP_REMOVAL_REPORT_CONTENT = "userdeactivator.mail" +
            ".report.groupremoval.content";

    /**
     * Public fallback texts for report entries whose user attribute is missing; here only the user
     * name fallback is used, and only for logging.
     */
    public static final String COULD_NOT_RETRIEVE_USERNAME = "could not retrieve username";
    public static final String COULD_NOT_RETRIEVE_EMAIL = "could not retrieve email";
    public static final String COULD_NOT_RETRIEVE_FULLNAME = "could not retrieve full name";
    private static final String COULD_NOT_RETRIEVE_USERKEY = "could not retrieve userkey";

    private final ApplicationProperties applicationProperties;
    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final EmailService emailService;
    private final I18nResolver i18nResolver;
    private final AtlasCompatApiFactory atlasCompatApiFactory;
    private final LicenseLimits licenseLimits;
    private final UserLastActivityCache userLastActivityCache;

    /**
     * Only the four platform services are component imports; the remaining collaborators are
     * plugin-local beans.
     */
    @Inject
    public AutoDeactivateEmailHandler(
            @ComponentImport ApplicationProperties applicationProperties, @ComponentImport TemplateRenderer templateRenderer,
            @ComponentImport I18nResolver i18nResolver, @ComponentImport UserManager userManager,
            EmailService emailService, AtlasCompatApiFactory atlasCompatApiFactory, UserLastActivityCache userLastActivityCache, LicenseLimits licenseLimits) {
        this.applicationProperties = applicationProperties;
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.userManager = userManager;
        this.emailService = emailService;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
        this.userLastActivityCache = userLastActivityCache;
        this.licenseLimits = licenseLimits;
    }

    /**
     * groupsToRemoveFrom must be non-null, since it is joined and sized once any user was
     * processed. The two active user counts are only passed on to the license limit calculation.
     */
    public void send(List<AtlasUserResult> atlasUserResults, boolean deactivateMode, Set<String> groupsToRemoveFrom,
                     @Nonnull Set<String> recipientEmailAddresses,
                     int activeUserCountBefore, int activeUserCountAfter) {

        Map<String, Object> bodyContext = new HashMap<>();

        String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);

        bodyContext.put("product", UserDeactivatorAppProperties.getProperty("product"));
        bodyContext.put("applicationName", UserDeactivatorAppProperties.getProperty("applicationName"));
        bodyContext.put("baseUrl", baseUrl);

        int userCountProcessedSuccessfully = 0;
        List<UserSuccessfullyProcessed> usersSuccessfullyProcessed = new LinkedList<>();

        int userCountProcessedWithErrors = 0;
        List<UserProcessedWithErrors> usersProcessedWithErrors = new LinkedList<>();

        for (AtlasUserResult atlasUserResult : atlasUserResults) {
            // The resulting user is the state after the operation; a missing one leaves
            // userProfile null.
            Optional<AtlasUser> atlasUser = atlasUserResult.getResultingUser();

            UserProfile userProfile = null;

            if (atlasUser.isPresent()) {

                // The fallback strings here feed only the debug line; the profile lookup below
                // uses an empty key instead.
                String userName = atlasUser.get().get("ATTR_NAME").orElse(COULD_NOT_RETRIEVE_USERNAME);
                String userKey = atlasUser.get().get("ATTR_USER_KEY").orElse(COULD_NOT_RETRIEVE_USERKEY);
                log.debug("Processing atlasUserResult user name {}, user key {}", userName, userKey);
                userProfile = userManager.getUserProfile(new UserKey(atlasUser.get().get("ATTR_USER_KEY").orElse("")));
            } else {
                log.debug("atlasUser was not present while iterating over AtlasUserResult");
            }

            // if no errors present -> success
            Optional<List<String>> atlasUserResultMessages = atlasUserResult.getMessages();


            // Success needs the success flag, a present message list, and an empty message list.
            // Anything else counts as an error only when a resulting user exists; other results
            // are left out of both lists and both counts. A success without a resulting user is
            // still counted, with a null profile and an empty user.
            if (atlasUserResult.isSuccess() && atlasUserResultMessages.isPresent() && atlasUserResult.getMessages().isPresent() && atlasUserResultMessages.get().isEmpty()) {
                //Success
                userCountProcessedSuccessfully++;

                Set<String> removedGroups;
                if (atlasUserResult.getInitialUser().isPresent() && atlasUserResult.getResultingUser().isPresent()) {
                    // Removed groups are the initial groups minus the resulting groups. For
                    // example, initial {jira-users, devs, qa} and resulting {jira-users} give
                    // {devs, qa}.
                    Set<String> groups = atlasUserResult.getInitialUser().get().getAttributeValues("ATTR_GROUPS");
                    // removeAll changes the set returned for the initial user in place, and that
                    // set is then used as the result.
                    groups.removeAll(atlasUserResult.getResultingUser().get().getAttributeValues("ATTR_GROUPS"));
                    removedGroups = groups;
                } else {
                    removedGroups = Collections.emptySet();
                }

                usersSuccessfullyProcessed.add(new UserSuccessfullyProcessed(
                        userProfile,
                        atlasUser,
                        getLastActivityTimeStamp(atlasUser),
                        applicationProperties,
                        removedGroups));

            } else if (atlasUser.isPresent()) {
                //Failure
                userCountProcessedWithErrors++;
                usersProcessedWithErrors.add(new UserProcessedWithErrors(
                        userProfile,
                        atlasUser,
                        getLastActivityTimeStamp(atlasUser),
                        atlasUserResult,
                        applicationProperties
                ));
            }
        }


        // With an empty input, or when every result was left out, nothing is rendered or sent.
        if (userCountProcessedSuccessfully == 0 && userCountProcessedWithErrors == 0) {
            // no users have been processed, need to send nothing
            log.debug("No users have been processed with or without errors, not sending a summary report.");
            return;
        }

        String groupsToRemoveFromString = String.join(", ", groupsToRemoveFrom);

        // Plural wording depends only on the success count: 1 gives "user", and 0 or 2 give
        // "users".
        String userOrUsers = userCountProcessedSuccessfully == 1 ? "user" : "users";
        // Wording follows the configured group set size, not the groups actually removed from any
        // user.
        String groupOrGroups = groupsToRemoveFrom.size() == 1 ? "the following group" : "one or more of the following groups";

        String subject;
        String reportSummary;
        String operationTypeString;

        if (deactivateMode) {
            // The argument order must match the placeholders in each i18n message; the group
            // removal subject also receives the configured group count.
            subject = i18nResolver.getText(PROPERTY_DEACTIVATE_REPORT_SUBJECT, userCountProcessedSuccessfully);
            reportSummary = i18nResolver.getText(PROPERTY_DEACTIVATE_REPORT_CONTENT, userCountProcessedSuccessfully, userOrUsers);
            operationTypeString = "Deactivated";
        } else {
            subject = i18nResolver.getText(PROPERTY_GROUP_REMOVAL_REPORT_SUBJECT, userCountProcessedSuccessfully, groupsToRemoveFrom.size());
            reportSummary =
                    i18nResolver.getText(PROPERTY_GROUP_REMOVAL_REPORT_CONTENT, userCountProcessedSuccessfully, userOrUsers,
                            groupOrGroups);
            operationTypeString = "Removed from groups";
        }

        bodyContext.put("title", subject);
        bodyContext.put("reportSummary", reportSummary);
        // The same joined group string is exposed under two context keys, groupsDefined and
        // groupsToRemoveFromString.
        bodyContext.put("groupsDefined", groupsToRemoveFromString);
        bodyContext.put("operationTypeString", operationTypeString);

        bodyContext.put("groupsToRemoveFromString", groupsToRemoveFromString);
        bodyContext.put("usersSuccessfullyProcessed", usersSuccessfullyProcessed);
        bodyContext.put("userCountProcessedSuccessfully", userCountProcessedSuccessfully);

        bodyContext.put("usersProcessedWithErrors", usersProcessedWithErrors);
        bodyContext.put("userCountProcessedWithErrors", userCountProcessedWithErrors);
        // License details are only attempted on Data Center Jira. Any exception is logged and the
        // report is still sent, just without the licenseLimitDetails key.
        if (licenseLimits.isDataCenter() && atlasCompatApiFactory.isJiraPlatform()) {
            try {
                // The key is added only when details are returned, so the template has to handle
                // its absence.
                licenseLimits.getLicenseLimitDetails(activeUserCountBefore, activeUserCountAfter).ifPresent(licenseLimitDetails -> bodyContext.put("licenseLimitDetails", licenseLimitDetails));
            } catch (Exception e) {
                log.error("Could not retrieve license limit details: ", e);
            }
        } else {
            log.debug("Downgrade recommendations only available for Jira Datacenter");
        }

        StringWriter bodyBuffer = new StringWriter();

        try {
            // Rendering writes into the buffer, so the body is built once and reused for all
            // recipients.
            templateRenderer.render(i18nResolver.getText(EMAIL_TEMPLATE_PATH_EMAIL_REPORT), bodyContext, bodyBuffer);
        } catch (IOException | RenderingException e) {
            log.error(
                    "Soon deactivate email handler: problem with rendering the template. Template: {}, context: {}",
                    i18nResolver.getText(EMAIL_TEMPLATE_PATH_EMAIL_REPORT),
                    bodyContext, e);
            // A rendering failure aborts the whole report, and no recipient gets a partial mail.
            return;
        }
        // Addresses are trimmed before sending, so entries with surrounding spaces still work; an
        // empty set sends nothing.
        for (String recipientEmailAddress : recipientEmailAddresses) {
            emailService.sendHtmlEmail(subject, bodyBuffer.toString(), recipientEmailAddress.trim());
        }
    }

    public static String formatAsSmallDateTime(Date date) {
        // A new formatter is created per call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat(DATE_FORMAT_SMALL_DATE_TIME).format(date);
    }

    /**
     * Returns 0 when the user is absent or the cache has no activity for the key. A found value is
     * copied and then its cache entry is removed, so a second lookup for the same user returns 0.
     * A missing user key attribute is looked up as an empty key.
     */
    private AtomicLong getLastActivityTimeStamp(Optional<AtlasUser> atlasUser) {
        AtomicLong lastActivityTimeStamp = new AtomicLong();
        UserKey userKey = null;
        if (atlasUser.isPresent()) {
            String userKeyString = atlasUser.get().get("ATTR_USER_KEY").orElse("");
            userKey = new UserKey(userKeyString);
        }
        if (userKey != null) {
            OptionalLong lastActivity = userLastActivityCache.getLastActivity(userKey, false, true);
            if (lastActivity.isPresent()) {
                lastActivityTimeStamp.set(lastActivity.getAsLong());
                userLastActivityCache.removeEntryFromCache(userKey);
            }
        }
        return lastActivityTimeStamp;
    }
}
