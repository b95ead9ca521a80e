/*
 * Holds the settings for automatically deactivating users who have not logged in for a period.
 * These cover whether it runs, its cron schedule, the inactivity and warning periods, the warning
 * email, notification addresses, how users are deactivated and which groups are involved. Jackson
 * builds instances through the annotated constructor, which replaces a missing mode, group set or
 * flag with a default. Schedule, email address, report recipients and email template and subject
 * stay settable afterwards; the other fields are fixed at construction. createDefaultConfiguration
 * gives a switched-off starting point.
 */
package de.priritor.userdeactivator.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.ClasspathUtil;

import java.time.Period;
import java.util.Collections;
import java.util.Set;

public class AutoDeactivateConfiguration {

    private static final int DEFAULT_MONTHS_SINCE_LAST_LOGIN = 1;
    private static final int DEFAULT_DAYS_BEFORE_EMAIL = 7;
    /**
     * Quartz-style cron with a seconds field: second 0, minute 0, hour 2, any day of month, any
     * month, with ? for day of week, so it fires daily at 02:00.
     */
    public static final String CRON_DAILY_2AM = "0 0 2 * * ?";

    private final boolean active;

    /**
     * Mutable through setCronExpression; the constructor gives it no default, so it stays null if
     * the JSON omits it.
     */
    private String cronExpression;

    private final Period sinceLastLogin;

    private final Period beforeEmail;
    // default: /templates/emails/email_html_soon_to_be_deactivated.vm
    private String beforeEmailTemplate;
    private String beforeEmailSubject;

    private final boolean everyDayBeforeEmail;
    private String emailAddress;

    private Set<String> autoDeactivationReportRecipients;

    private final DeactivationMode deactivationMode;
    private final Set<String> groupsToRemoveFrom;
    private final Set<String> exclusionGroups;

    private final boolean forced;

    private final boolean removeAutoGroupsAddedAttribute;

    /**
     * 
     * @param active primary activation switch, should usually start with "false",
     *                   to be activated deliberately
     * @param sinceLastLogin period since the last login
     * @param beforeEmail    period before deactivation in which the email is sent
     * @param emailAddress   email address to notify
     * @param deactivationMode   defaults to DISABLE if null
     * @param groupsToRemoveFrom     defaults to an empty set if null
     * @param exclusionGroups        defaults to an empty set if null
     * @param forced        defaults to "false" if null
     * @param removeAutoGroupsAddedAttribute defaults to "false" if null
     */
    @JsonCreator
    public AutoDeactivateConfiguration(@JsonProperty("active") boolean active,
        @JsonProperty("cronExpression") String cronExpression,
        @JsonProperty("sinceLastLogin") Period sinceLastLogin,
        @JsonProperty("beforeEmail") Period beforeEmail,
        @JsonProperty("beforeEmailTemplate") String beforeEmailTemplate,
        @JsonProperty("beforeEmailSubject") String beforeEmailSubject,
        @JsonProperty("everyDayBeforeEmail") Boolean everyDayBeforeEmail,
        @JsonProperty("emailAddress") String emailAddress,
        @JsonProperty("autoDeactivationReportRecipients") Set<String> autoDeactivationReportRecipients,
        @JsonProperty("deactivationMode") DeactivationMode deactivationMode,
        @JsonProperty("groupsToRemoveFrom") Set<String> groupsToRemoveFrom,
        @JsonProperty("exclusionGroups") Set<String> exclusionGroups,
        @JsonProperty("forced") Boolean forced,
        @JsonProperty("removeAutoGroupsAddedAttribute") Boolean removeAutoGroupsAddedAttribute) {

        this.active = active;

        this.cronExpression = cronExpression;

        // Periods are stored as given with no fallback, so missing JSON values leave them null,
        // unlike the one-month and seven-day values of the default configuration.
        this.sinceLastLogin = sinceLastLogin;
        this.beforeEmail = beforeEmail;

        this.beforeEmailTemplate = beforeEmailTemplate;
        this.beforeEmailSubject = beforeEmailSubject;
        // Boxed parameters let Jackson pass null for an absent property; null and false both end
        // as false, here and for forced and removeAutoGroupsAddedAttribute.
        this.everyDayBeforeEmail = everyDayBeforeEmail != null && everyDayBeforeEmail;

        this.emailAddress = emailAddress;
        // Unlike the group sets, the recipients get no fallback, so this can be null.
        this.autoDeactivationReportRecipients = autoDeactivationReportRecipients;

        this.deactivationMode = deactivationMode == null ? DeactivationMode.DISABLE : deactivationMode;
        // Sets are kept by reference, not copied, so later changes the caller makes to them show
        // through the getters.
        this.groupsToRemoveFrom = groupsToRemoveFrom != null ? groupsToRemoveFrom : Collections.emptySet();
        this.exclusionGroups = exclusionGroups != null ? exclusionGroups : Collections.emptySet();

        this.forced = forced != null && forced;
        this.removeAutoGroupsAddedAttribute = removeAutoGroupsAddedAttribute != null && removeAutoGroupsAddedAttribute;
    }

    public boolean isActive() {
        return active;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public void setEmailAddress(String email) {
        this.emailAddress = email;
    }

    public void setAutoDeactivationReportRecipients(Set<String> recipients) {
        this.autoDeactivationReportRecipients = recipients;
    }

    public void setBeforeEmailTemplate(String beforeEmailTemplate) {
        this.beforeEmailTemplate = beforeEmailTemplate;
    }

    public void setBeforeEmailSubject(String beforeEmailSubject) {
        this.beforeEmailSubject = beforeEmailSubject;
    }

    public Period getSinceLastLogin() {
        return sinceLastLogin;
    }

    public Period getBeforeEmail() {
        return beforeEmail;
    }

    public String getBeforeEmailTemplate() {
        return beforeEmailTemplate;
    }

    public String getBeforeEmailSubject() {
        return beforeEmailSubject;
    }

    public boolean isEveryDayBeforeEmail() {
        return everyDayBeforeEmail;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public DeactivationMode getDeactivationMode() {
        return deactivationMode;
    }

    public Set<String> getGroupsToRemoveFrom() {
        return groupsToRemoveFrom;
    }

    public Set<String> getExclusionGroups() {
        return exclusionGroups;
    }

    public Set<String> getAutoDeactivationReportRecipients() {
        return autoDeactivationReportRecipients;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isRemoveAutoGroupsAddedAttribute() {
        return removeAutoGroupsAddedAttribute;
    }

    /**
     * Starts inactive so nothing is deactivated until enabled: daily 02:00 schedule, one month
     * since last login, warning seven days before, template read from the classpath, empty
     * subject, no email address, empty recipients and groups, DISABLE mode and both flags false.
     */
    public static AutoDeactivateConfiguration createDefaultConfiguration() {
        return new AutoDeactivateConfiguration(
            false,
            CRON_DAILY_2AM,
            Period.ofMonths(1),
            Period.ofDays(7),
            ClasspathUtil.readFromClasspath("/templates/emails/email_html_soon_to_be_deactivated.vm"),
            "", // beforeEmailSubject
            false,
            null, // emailAddress
            Collections.emptySet(),
            DeactivationMode.DISABLE,
            Collections.emptySet(), // groupsToRemoveFrom
            Collections.emptySet(), // exclusionGroups
            false, // forced
            false // removeAutoGroupsAddedAttribute
        );

    }

    public enum DeactivationMode {
        DISABLE, REMOVE_FROM_GROUPS
    }

}
