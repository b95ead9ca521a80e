/*
 * Schedules and runs a cron job that, for users inactive longer than a configured period, either
 * disables them or removes them from configured groups, and emails them reminders beforehand. When
 * the plugin is enabled, missing configuration fields are filled in and the job is re-registered;
 * the scheduler then calls processSchedulerJob, which checks the licence, read-only mode, cluster
 * node and active flag, searches users, sends each through processUser and emails a summary
 * report. A single CancelHandle is shared by the search, the stream and processUser, so terminate
 * stops the remaining work. Reminder state lives on each user in the "userdeactivator.mail.sent"
 * attribute as "epochMillis:daysLeft".
 */
package de.priritor.userdeactivator.autodeactivate;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleAtlasUserStatusObject;
import de.priritor.commons.util.ClasspathUtil;
import de.priritor.userdeactivator.configuration.ReconfigureServiceImpl;
import de.priritor.userdeactivator.model.AutoDeactivateConfiguration;
import de.priritor.userdeactivator.model.UserDeactivatorConfiguration;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.scheduler.SchedulerManagerJob;
import de.priritor.userdeactivator.util.PluginEnabledEventListener;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AutoDeactivateTask extends PluginEnabledEventListener implements SchedulerManagerJob {

    private static final Logger log = LoggerFactory.getLogger(AutoDeactivateTask.class);
    /**
     * Prefix that upsertAutoDeactivationTask hands to the scheduler manager when registering this
     * job.
     */
    public static final String AUTO_DEACTIVATE_JOB_NAME_PREFIX = "auto-deactivation";

    private final ComponentProvider cp;
    /**
     * One handle for the life of this bean; terminate cancels it, and the search, the stream
     * filter and processUser all check it.
     */
    private final CancelHandle cancelHandle = CancelHandle.create();

    @Inject
    public AutoDeactivateTask(EventPublisher eventPublisher, ComponentProvider componentProvider) {
        super(eventPublisher);
        this.cp = componentProvider;
    }

    /**
     * The cron field is filled in before upsertAutoDeactivationTask runs, because on a
     * configuration without a cron expression upsert only logs an error and leaves no job
     * scheduled.
     */
    @Override
    protected void processPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent) {
        addCronExpressionFieldToConfigIfRequired();
        upsertAutoDeactivationTask();
        migrateReportRecipientsIfRequired();
        addDefaultSoonToBeDeactivatedEmailTemplateIfRequired();
    }

    /**
     * Runs the loaded configuration through the enhancer's reduce (its return value is ignored),
     * then returns the auto-deactivate part. Only the three field-filling helpers go through this;
     * upsertAutoDeactivationTask and processSchedulerJob read the part directly.
     */
    private AutoDeactivateConfiguration getAutoDeactivateConfiguration(final UserDeactivatorConfiguration userDeactivatorConfiguration) {
        cp.ip
                .licenseOptimizerConfigurationEnhancer
                .reduce(userDeactivatorConfiguration);
        return userDeactivatorConfiguration.getAutoDeactivateConfiguration();
    }

    /**
     * Moves the old single emailAddress field into the recipients set, but only when the address
     * has non-blank content and no recipients exist yet. The address is trimmed, the old field is
     * set to null and the config is saved. A whitespace-only address stays where it is.
     */
    private void migrateReportRecipientsIfRequired() {
        final UserDeactivatorConfiguration userDeactivatorConfiguration = cp.ip.configurationService.load();
        final AutoDeactivateConfiguration autoDeactivateConfiguration = getAutoDeactivateConfiguration(userDeactivatorConfiguration);

        if (autoDeactivateConfiguration.getEmailAddress() != null
            && !autoDeactivateConfiguration.getEmailAddress().trim().isEmpty()
            && (autoDeactivateConfiguration.getAutoDeactivationReportRecipients() == null
                || autoDeactivateConfiguration.getAutoDeactivationReportRecipients().isEmpty())) {
            log.debug("Migrating report recipient to new config field");
            autoDeactivateConfiguration.setAutoDeactivationReportRecipients(
                    new HashSet<>(
                            Collections.singletonList(autoDeactivateConfiguration
                                    .getEmailAddress()
                                    .trim())));
            autoDeactivateConfiguration.setEmailAddress(null);
            userDeactivatorConfiguration.setAutoDeactivateConfiguration(autoDeactivateConfiguration);
            cp.ip.configurationService.save(userDeactivatorConfiguration);
        }
    }

    /**
     * Only a null cron expression gets the default, "0 0 2 * * ?", which is 02:00 every day in
     * seconds-first cron syntax. An empty string is left as it is, and upsertAutoDeactivationTask
     * then refuses to schedule.
     */
    public void addCronExpressionFieldToConfigIfRequired() {
        final UserDeactivatorConfiguration userDeactivatorConfiguration = cp.ip.configurationService.load();
        final AutoDeactivateConfiguration autoDeactivateConfiguration = getAutoDeactivateConfiguration(userDeactivatorConfiguration);

        if (autoDeactivateConfiguration.getCronExpression() == null) {
            log.debug("Configuration didn't contain cronExpression field. Setting it to {}", "0 0 2 * * ?");
            autoDeactivateConfiguration.setCronExpression("0 0 2 * * ?");
            userDeactivatorConfiguration.setAutoDeactivateConfiguration(autoDeactivateConfiguration);
            cp.ip.configurationService.save(userDeactivatorConfiguration);
        }
    }

    /**
     * Fills in missing reminder fields: the subject becomes an empty string and the template is
     * read from the bundled Velocity file. Either change sets the flag, so the configuration is
     * saved once, and only if something was added.
     */
    private void addDefaultSoonToBeDeactivatedEmailTemplateIfRequired() {
        final UserDeactivatorConfiguration userDeactivatorConfiguration = cp.ip.configurationService.load();
        final AutoDeactivateConfiguration autoDeactivateConfiguration = getAutoDeactivateConfiguration(userDeactivatorConfiguration);

        boolean addedMissingFields = false;
        if (autoDeactivateConfiguration.getBeforeEmailSubject() == null) {
            log.debug("Adding default 'soon to be deactivated' email subject");
            autoDeactivateConfiguration.setBeforeEmailSubject("");
            addedMissingFields = true;
        }

        if (autoDeactivateConfiguration.getBeforeEmailTemplate() == null) {
            log.debug("Adding default 'soon to be deactivated' email template");
            autoDeactivateConfiguration.setBeforeEmailTemplate(ClasspathUtil.readFromClasspath("/templates/emails/email_html_soon_to_be_deactivated.vm"));
            userDeactivatorConfiguration.setAutoDeactivateConfiguration(autoDeactivateConfiguration);
            addedMissingFields = true;
        }

        if (addedMissingFields) {
            cp.ip.configurationService.save(userDeactivatorConfiguration);
        }
    }

    /**
     * Removes any existing job first, so calling this again replaces the schedule instead of
     * adding a second one. When the cron expression is null or blank the method returns after
     * unscheduling, which leaves no auto-deactivation job at all.
     */
    public void upsertAutoDeactivationTask() {
        cp.ip.schedulerManager.unScheduleExistingAutoDeactivationJob();
        final AutoDeactivateConfiguration conf = cp.ip.configurationService.load().getAutoDeactivateConfiguration();
        final String cronExpression = conf.getCronExpression();
        if (cronExpression == null || cronExpression.trim().isEmpty()) {
            log.error("Can't schedule Auto Deactivation because there is no cronExpression field in the config.");
            return;
        }

        cp.ip.schedulerManager.addPostInitializationAction(Schedule.forCronExpression(cronExpression), this, AUTO_DEACTIVATE_JOB_NAME_PREFIX);
        log.debug("Scheduled Auto Deactivation for {}", cronExpression);
    }

    /**
     * Guards run in order, and each returns without changes: the licence, read-only mode, this
     * node having the lowest cluster id (so only one node runs the job) and the active flag.
     */
    @Override
    public void processSchedulerJob(final JobRunnerRequest jobRunnerRequest) {
        if (!cp.mp.licenseChecker.checkLicense().isLicensed()) {
            log.info("User Deactivator is not licensed, exiting.");
            return;
        }

        if (cp.ip.platformSpecifics.isReadOnlyMode()) {
            log.info("Confluence is in read-only mode. User Deactivator will not proceed with auto deactivation job.");
            return;
        }

        if (!cp.ip.dcChecker.hasCurrentNodeLowestId()) {
            log.info("Not starting the auto deactivation task because the node is not the one with the lowest id");
            return;
        }

        final AutoDeactivateConfiguration conf = cp.ip.configurationService.load().getAutoDeactivateConfiguration();

        if (!conf.isActive()) {
            log.info("Auto deactivate job: no user was updated as the configuration is not active");
            return;
        }

        // Billable counts taken before and after the run are passed to the report email.
        final int activeUserCountBefore = cp.ip.licenseLimits.getTotalBillableUsers();
        log.debug("Active licensed users before auto deactivation: {}", activeUserCountBefore);

        final UserSearchResult searchResult;
        try {
            // The filter is built with no criteria set, and results come sorted by name. A search
            // failure ends the run without sending a report.
            searchResult = cp.mp.atlasUserAdapter.search(SearchFilter.builder().build(), SortBy.name(), cancelHandle);
        } catch (InvalidSearchFilterException | AtlasUserOperationFailedException | DirectoryNotFoundException e) {
            log.error("Problem with user search", e);
            return;
        }
        final AtlasUserStatusObject statusObject = new SimpleAtlasUserStatusObject();

        // Thresholds are computed once per run, so every user is compared against the same cutoff
        // instant.
        final long borderTsMs = getBorderTsMs(conf);
        final OptionalLong sendEmailBeforeDays = getSendEmailBeforeDays(conf);

        if (log.isDebugEnabled()) {
            String borderTsFormatted = Instant
                    .ofEpochMilli(borderTsMs)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            log.debug("Auto deactivate job thresholds: borderTsMs={} ({} ms), sendEmailBefore={} days",
                    borderTsFormatted,
                    borderTsMs,
                    sendEmailBeforeDays.orElse(0));
        }

        // The stream is lazy, so processUser runs during collect. Once the run is cancelled, every
        // remaining element is dropped, although the search is still iterated. Empty search
        // entries are skipped. In DISABLE mode, users whose directory is not writable are skipped,
        // while REMOVE_FROM_GROUPS processes every directory. After each changed user the search
        // result cache is purged.
        final List<AtlasUserResult> atlasUserResults = StreamSupport
                .stream(searchResult.spliterator(), false)
                .filter(unused -> !cancelHandle.isCancelled())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(user -> {
                    if (conf.getDeactivationMode() == AutoDeactivateConfiguration.DeactivationMode.REMOVE_FROM_GROUPS
                            || cp.mp.directoryAdapter.get(user.getReference().getDirectoryId()).isWritable()) {
                        return true;
                    }
                    log.debug("Auto deactivate job: user omitted as belonging to non-writable directory. User: {}",
                            user.getName());
                    return false;
                })
                .map(user -> processUser(user, borderTsMs, sendEmailBeforeDays, conf))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .peek(statusObject::add)
                .peek(unused -> cp.ip.searchResultCache.purge())
                .collect(Collectors.toList());

        final int activeUserCountAfter = cp.ip.licenseLimits.getTotalBillableUsers();
        log.debug("Active licensed users after auto deactivation: {}", activeUserCountAfter);

        // The report goes out only when at least one recipient is configured. Send errors are
        // logged and not rethrown, so the job still finishes.
        if (conf.getAutoDeactivationReportRecipients() != null
            && !conf.getAutoDeactivationReportRecipients().isEmpty()) {
            try {
                cp.ip.autoDeactivateEmailHandler.send(
                        atlasUserResults,
                        conf.getDeactivationMode() == AutoDeactivateConfiguration.DeactivationMode.DISABLE,
                        conf.getGroupsToRemoveFrom(),
                        conf.getAutoDeactivationReportRecipients(),
                        activeUserCountBefore,
                        activeUserCountAfter);
            } catch (Exception e) {
                log.error("Could not send email: ", e);
            }
        } else {
            log.debug("No report recipient email addresses provided, won't send report.");
        }
    }

    @Override
    public void terminate() {
        cancelHandle.cancel();
    }

    @Override
    public boolean isTerminated() {
        return cancelHandle.isCancelled();
    }

    /**
     * Returns the cutoff in epoch millis: users whose last activity is at or before it, after the
     * reminder shift, are deactivated. For example, with P90D the cutoff is now minus 90 days. A
     * null period becomes Integer.MAX_VALUE months, which puts the cutoff so far back that no
     * activity time falls before it. Periods that ReconfigureServiceImpl flags as development
     * periods are converted by it to a millisecond count and subtracted as millis.
     */
    protected long getBorderTsMs(final AutoDeactivateConfiguration conf) {
        final Period sinceLastLogin = Optional.ofNullable(conf.getSinceLastLogin()).orElse(Period.ofMonths(Integer.MAX_VALUE));
        if (ReconfigureServiceImpl.isDevelopmentPeriod(sinceLastLogin)) {
            final long millis = ReconfigureServiceImpl.getMillisecondsFromDevelopmentPeriod(sinceLastLogin);
            log.debug("Compiled for testing mode, operating using milliseconds. Millisecond count: {}", millis);
            return ZonedDateTime.now().minus(millis, ChronoUnit.MILLIS).toInstant().toEpochMilli();
        }
        return ZonedDateTime.now().minus(sinceLastLogin).toInstant().toEpochMilli();
    }

    /**
     * Only the days component of the Period counts. P7D gives 7, while P1M is not zero but has 0
     * days, so it returns a present 0 rather than empty.
     */
    protected OptionalLong getSendEmailBeforeDays(final AutoDeactivateConfiguration conf) {
        Period period = conf.getBeforeEmail();
        //noinspection ConstantConditions
        return period == null || period.isZero() ? OptionalLong.empty() : OptionalLong.of(period.getDays());
    }

    /**
     * Returns a result only when the user was actually processed for deactivation; every skip,
     * including reminder-only cases, returns empty. The checks run in order: cancellation, a
     * group-removal mode with no groups, already inactive or omitted by the destructive-operation
     * checker, membership in an exclusion group, and a missing user key.
     */
    private Optional<AtlasUserResult> processUser(final AtlasUser user,
                                                  final long borderTsMs,
                                                  final OptionalLong sendEmailBeforeDays,
                                                  final AutoDeactivateConfiguration conf) {
        if (cancelHandle.isCancelled()) {
            log.debug("Auto deactivate job: user omitted as the auto deactivation task was terminated. User: {}", user.getName());
            return Optional.empty();
        }

        if (conf.getDeactivationMode() == AutoDeactivateConfiguration.DeactivationMode.REMOVE_FROM_GROUPS
            && conf.getGroupsToRemoveFrom().isEmpty()) {
            log.info("Auto deactivate job: user omitted as no 'groups to remove' were configured. User: {}", user.getName());
            return Optional.empty();
        }

        if (checkOmitUserCondition(user, conf.getDeactivationMode(), conf.isForced())) {
            return Optional.empty();
        }

        // The same group set is used for the exclusion check and is passed on to addOrRemoveGroups
        // in performDeactivateOperation.
        final Set<String> userGroups = user.getAttributeValues("ATTR_GROUPS");
        if (!Collections.disjoint(conf.getExclusionGroups(), userGroups)) {
            if (log.isDebugEnabled()) {
                final String exclusionGroupsForUser =
                        conf
                        .getExclusionGroups()
                        .stream()
                        .filter(userGroups::contains)
                        .collect(Collectors.joining(", "));
                log.debug("Auto deactivate job: user omitted because member of exclusion group. User: {}, exclusion groups: {}",
                        user.getName(), exclusionGroupsForUser);
            }
            return Optional.empty();
        }

        // A missing key attribute falls back to "", which the next check turns into a skip.
        final UserKey userKey = new UserKey(user.get("ATTR_USER_KEY").orElse(""));
        if (userKey.getStringValue().isEmpty()) {
            log.debug("Could not retrieve userkey for AtlasUser");
            return Optional.empty();
        }

        // On Data Center the last activity is read from user attributes; otherwise the cache uses
        // its other source.
        final boolean isGetFromAttributes = cp.ip.licenseLimits.isDataCenter();
        final OptionalLong lastActivity = cp.ip.lastActivityCache.getLastActivity(userKey, isGetFromAttributes, true);
        // With no reminder configured the shift is 0, so users are deactivated exactly at the
        // cutoff.
        final long sendEmailBeforeMs = sendEmailBeforeDays.isPresent() ? TimeUnit.DAYS.toMillis(sendEmailBeforeDays.getAsLong()) : 0;

        // The reminder window pushes deactivation later. With 90 days since last login and a 7-day
        // reminder, a user last active 96 days ago gives now-96d+7d = now-89d, which is after the
        // cutoff at now-90d, so that user is not deactivated yet. Users with no recorded activity
        // are never deactivated.
        if (lastActivity.isPresent() && lastActivity.getAsLong() + sendEmailBeforeMs <= borderTsMs) {
            if (log.isDebugEnabled()) {
                String lastActivityFormatted = Instant
                        .ofEpochMilli(lastActivity.getAsLong())
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                log.debug("Auto deactivate job: deactivating user {} (mode: {}). Last activity: {} ({} ms)",
                        user.getName(), conf.getDeactivationMode(), lastActivityFormatted, lastActivity.getAsLong());
            }
            return performDeactivateOperation(conf, user, userKey, userGroups);
        }

        // Days from now until deactivation, with any part of a day counted as a whole day. In the
        // example above, now-89d minus (now-90d) is 1 day; toDays gives 1, plus 1 gives 2. With no
        // known activity the value is null and no reminder is sent.
        final Long daysLeft = lastActivity.isPresent()
                ? Duration.ofMillis(lastActivity.getAsLong() + sendEmailBeforeMs - borderTsMs).toDays() + 1
                : null;

        if (log.isDebugEnabled()) {
            log.debug("Auto deactivate job: User {} omitted (not inactive long enough or reminder only). last activity: {}, days left before deactivation: {}",
                    user.getName(),
                    lastActivity.isPresent() ? lastActivity.getAsLong() : "<unknown>",
                    lastActivity.isPresent() ? daysLeft : "<unknown>");
        }

        // A reminder is sent only inside the configured window. With a 7-day reminder, daysLeft 2
        // qualifies and daysLeft 9 does not. A present 0, from a period with no days part, never
        // qualifies because daysLeft is at least 1.
        if (sendEmailBeforeDays.isPresent() // means 'before email' is configured
                && daysLeft != null
                && daysLeft <= sendEmailBeforeDays.getAsLong()) {
            sendEmail(user, conf, daysLeft);
        }

        return Optional.empty();
    }

    /**
     * Applies the configured mode and returns the user utility's result unchanged, so that result
     * becomes a report entry. Follow-up attribute updates happen only when that result shows a
     * modification and carries the resulting user.
     */
    private Optional<AtlasUserResult> performDeactivateOperation(final AutoDeactivateConfiguration conf,
                                                                 final AtlasUser user,
                                                                 final UserKey userKey,
                                                                 final Set<String> userGroups) {
        switch (conf.getDeactivationMode()) {
            case DISABLE:
                // The final false requests the inactive state.
                final Optional<AtlasUserResult> resultOptional = cp.ip.userUtil.changeUserIsActiveState(user, conf.isForced(), false);
                if (resultOptional.isPresent() && resultOptional.get().isModified() && resultOptional.get().getResultingUser().isPresent()) {
                    // Resets the reminder marker to an empty value on a copy of the resulting
                    // user, leaving ATTR_ACTIVE and ATTR_EMAIL out of the update.
                    cp.mp.atlasUserAdapter.update(AtlasUser.builder()
                            .from(resultOptional.get().getResultingUser().get())
                            .with("userdeactivator.mail.sent", Collections.emptySet())
                            .without("ATTR_ACTIVE")
                            .without("ATTR_EMAIL")
                            .build());
                }
                return resultOptional;
            case REMOVE_FROM_GROUPS:
                // Passes the already-read groups, so the utility works from the same membership
                // that the exclusion check used.
                final Optional<AtlasUserResult> groupResultOptional = cp.ip.userUtil.addOrRemoveGroups(user, conf.isForced(), conf.getGroupsToRemoveFrom(), false, userGroups);

                // In this mode the reminder marker is reset only when removal of the
                // autoGroupsAdded attribute is configured.
                if (conf.isRemoveAutoGroupsAddedAttribute()) {
                    if (groupResultOptional.isPresent() && groupResultOptional.get().isModified() && groupResultOptional.get().getResultingUser().isPresent()) {
                        log.debug("Removing autoGroupsAdded attribute. Username: {}, user key: {}", user.getName(), userKey);
                        cp.mp.atlasUserAdapter.update(AtlasUser.builder()
                                .from(groupResultOptional.get().getResultingUser().get())
                                .with("autoGroupsAdded", Collections.emptySet())
                                .with("userdeactivator.mail.sent", Collections.emptySet())
                                .without("ATTR_ACTIVE")
                                .without("ATTR_EMAIL")
                                .build());
                    }
                }

                return groupResultOptional;
            // Any other mode value, such as none set, skips the user.
            default:
                log.info("Auto deactivate job: user omitted as there is no deactivation mode set. User: {}", user.getName());
                return Optional.empty();
        }
    }

    /**
     * The already-inactive check applies only in DISABLE mode; in group-removal mode an inactive
     * user can still lose groups. The final decision rests with the destructive-operation checker,
     * which receives the forced flag.
     */
    private boolean checkOmitUserCondition(final AtlasUser user,
                                           final AutoDeactivateConfiguration.DeactivationMode deactivationMode,
                                           final boolean forced) {

        if (deactivationMode == AutoDeactivateConfiguration.DeactivationMode.DISABLE
                && !user.isActive()) {
            log.debug("Auto deactivate job: user omitted as already inactive. User: {}", user.getName());
            return true;
        }

        return cp.ip.destructiveOperationChecker.shouldOmit(user, forced);
    }

    /**
     * With no marker present, the first reminder is always sent. When a marker exists and daily
     * reminders are off, no further reminder is sent until a deactivation resets the marker.
     */
    private void sendEmail(final AtlasUser user,
                           final AutoDeactivateConfiguration conf,
                           final long daysLeft) {
        final Optional<String> reminderMailSentTimestamp = user.get("userdeactivator.mail.sent");
        if (!reminderMailSentTimestamp.isPresent()) {
            log.debug("About so send email to {}", user.getName());
            updateAttributeAndSendEmail(user, conf, daysLeft);
            return;
        }

        if (!conf.isEveryDayBeforeEmail()) {
            // daily notification is disabled and we already sent out the remind email -> nothing to do
            log.debug("Auto deactivate job: not sending notification email as it was already sent "
                            + "for the user. User: {}, marker: {}",
                    user.getName(), reminderMailSentTimestamp.get());
            return;
        }

        final String reminderMailSentTimestampAndDayMarker = reminderMailSentTimestamp.get();
        // A default of -1 never equals daysLeft, which is at least 1, so a marker that cannot be
        // parsed leads to a new mail. A marker without ':' makes indexOf return -1, so the whole
        // string is parsed.
        int dayMarker = -1;
        try {
            dayMarker = Integer.parseInt(reminderMailSentTimestampAndDayMarker
                    .substring(reminderMailSentTimestampAndDayMarker.indexOf(":") + 1));
        } catch (final NumberFormatException | IndexOutOfBoundsException ignore) {
            log.debug("Could not extract day-marker from {}", reminderMailSentTimestampAndDayMarker);
        }

        // A marker "<millis>:3" with daysLeft 3 sends nothing, while daysLeft 2 sends a new
        // reminder and rewrites the marker.
        if (daysLeft != dayMarker) {
            // we have not sent out mail about the same day the user will get inactive on
            updateAttributeAndSendEmail(user, conf, daysLeft);
        }

        // otherwise do nothing because we have already sent an email that day
    }

    /**
     * The marker is written before the mail is sent, so a reminder whose send throws is still
     * recorded as sent for that daysLeft. The update finds the user by reference and sets only the
     * marker attribute.
     */
    private void updateAttributeAndSendEmail(final AtlasUser user,
                                             final AutoDeactivateConfiguration conf,
                                             final long daysLeft) {
        cp.mp.atlasUserAdapter.update(
                AtlasUser
                        .builder()
                        .findBy(user.getReference())
                        .with("userdeactivator.mail.sent", System.currentTimeMillis() + ":" + daysLeft)
                        .without("ATTR_ACTIVE")
                        .build());
        cp.ip.soonDeactivateEmailHandler.send(user, daysLeft, conf);
    }
}
