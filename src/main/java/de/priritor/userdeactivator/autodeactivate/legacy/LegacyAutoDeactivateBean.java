/*
 * Holds the legacy auto-deactivation settings as Jackson reads them from JSON, with every value
 * kept as a trimmed string, and translates them into an AutoDeactivateConfiguration. Sentinel
 * strings mean "not set", and an empty group list selects the DISABLE mode. A non-numeric period
 * value makes the translation return an empty Optional.
 */
package de.priritor.userdeactivator.autodeactivate.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.userdeactivator.model.AutoDeactivateConfiguration;

import java.time.Period;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON properties are skipped, so stored data with extra fields still deserializes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LegacyAutoDeactivateBean {

    private static final long serialVersionUID = 1L;
    
    private static final String FIELD_UUID = "uuid";
    private static final String FIELD_ACTIVE = "active";
    private static final String FIELD_EMAIL_MESSAGE = "emailMessage";
    private static final String FIELD_EMAIL_ADDRESS = "emailaddress";
    private static final String FIELD_MONTHS_SINCE_LAST_LOGIN = "monthsSinceLastLogin";
    private static final String FIELD_DAY_BEFORE_EMAIL = "dayBeforeEmail";
    private static final String FIELD_GROUPS = "groups";
    private static final String FIELD_GROUPS_EXCLUDED = "groupsExcluded";

    /**
     * These are the sentinels for "not set": a dayBeforeEmail of -1, or a monthsSinceLastLogin
     * equal to Integer.MAX_VALUE, maps to a null Period instead of a parsed one.
     */
    private static final String DEFAULT_VALUE_DAY_BEFORE_EMAIL = "-1";
    private static final String DEFAULT_VALUE_MONTHS_SINCE_LAST_LOGIN = Integer.toString(Integer.MAX_VALUE);
    private static final String DEFAULT_VALUE_GROUPS = "";
    private static final String DEFAULT_VALUE_GROUPS_EXCLUDED = "";

    private final String uuid;
    private final boolean active;
    private String monthsSinceLastLogin;
    private String emailMessage;
    private String emailAddress;
    private String dayBeforeEmail;
    private String groups; //comma separated list
    private String groupsExcluded; //comma separated list

    /**
     * Each string is trimmed so that the sentinel comparisons, emptiness checks, splitting and
     * parseInt see no surrounding whitespace. A null argument stays null.
     */
    @JsonCreator
    public LegacyAutoDeactivateBean(@JsonProperty(FIELD_UUID) final String uuid,
            @JsonProperty(FIELD_ACTIVE) final boolean active,
            @JsonProperty(FIELD_MONTHS_SINCE_LAST_LOGIN) final String monthsSinceLastLogin,
            @JsonProperty(FIELD_EMAIL_MESSAGE) final String emailMessage,
            @JsonProperty(FIELD_EMAIL_ADDRESS) final String emailAddress,
            @JsonProperty(FIELD_DAY_BEFORE_EMAIL) final String dayBeforeEmail,
            @JsonProperty(FIELD_GROUPS) final String groups,
            @JsonProperty(FIELD_GROUPS_EXCLUDED) final String groupsExcluded) {

        this.uuid = uuid == null ? null : uuid.trim();
        this.active = active;
        this.monthsSinceLastLogin = monthsSinceLastLogin == null ? null : monthsSinceLastLogin.trim();
        this.emailMessage = emailMessage == null ? null : emailMessage.trim();
        this.emailAddress = emailAddress == null ? null : emailAddress.trim();
        this.dayBeforeEmail = dayBeforeEmail == null ? null : dayBeforeEmail.trim();
        this.groups = groups == null ? null : groups.trim();
        this.groupsExcluded = groupsExcluded == null ? null : groupsExcluded.trim();
    }

    public Optional<AutoDeactivateConfiguration> toConfiguration() {
        try {
            // The schedule is always the fixed cron expression for 02:00 every day, because the
            // bean carries no schedule of its own. A monthsSinceLastLogin of "18" becomes
            // Period.ofMonths(18).normalized(), which is P1Y6M. A non-empty groups string switches
            // the mode to REMOVE_FROM_GROUPS and is split on commas with any surrounding
            // whitespace, so "a , b,c" gives {a, b, c}. A null or empty groups string keeps
            // DISABLE and an empty set. An empty email address gives an empty recipient set.
            return Optional.of(new AutoDeactivateConfiguration(
                active,
                "0 0 2 * * ?",
                monthsSinceLastLogin != null
                        && !DEFAULT_VALUE_MONTHS_SINCE_LAST_LOGIN.equals(monthsSinceLastLogin)
                                ? Period.ofMonths(Integer.parseInt(monthsSinceLastLogin)).normalized() : null,
                dayBeforeEmail != null && !DEFAULT_VALUE_DAY_BEFORE_EMAIL.equals(dayBeforeEmail)
                        ? Period.ofDays(Integer.parseInt(dayBeforeEmail)) : null,
                "", "", false,
				null,
                StringUtils.isEmpty(emailAddress) ? Collections.emptySet() : new HashSet<>(Collections.singletonList(emailAddress)),
                groups != null && !"".equals(groups) ? AutoDeactivateConfiguration.DeactivationMode
                    .REMOVE_FROM_GROUPS : AutoDeactivateConfiguration.DeactivationMode.DISABLE,
                groups != null && !"".equals(groups)
                ? new HashSet<>(Arrays.asList(groups.split("\\s*,\\s*")))
                : Collections.emptySet(),
                groupsExcluded != null && !"".equals(groupsExcluded)
                ? new HashSet<>(Arrays.asList(groupsExcluded.split("\\s*,\\s*")))
                : Collections.emptySet(),
				false,
                false));
        } catch (NumberFormatException e) {
            // Any period text that is not an int, such as "6m" or a value beyond the int range,
            // ends up here and yields no configuration at all.
            return Optional.empty();
        }
    }
}
