package de.priritor.userdeactivator.servlet.filter.confluence.teamcalendars;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.rest.ui.helper.ConfluenceGroupHelper;
import de.priritor.userdeactivator.rest.ui.helper.LicenseOptimizerProcessor;
import de.priritor.userdeactivator.servlet.filter.AbstractSingleExecutionFilter;
import de.priritor.userdeactivator.servlet.filter.confluence.ConfluenceUdUtil;
import de.priritor.userdeactivator.servlet.util.CompatibilityRequestWrapper;
import de.priritor.userdeactivator.servlet.util.RestReadingServletRequest;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercepts PUT requests for Team Calendars events. Extracts the invitee user keys from
 * the request body and — for every invitee that belongs to an optimized group but not to the
 * access group — temporarily adds the user to the access group.
 *
 * The configured license buffer is checked before the temporary group membership is granted,
 * so users are not promoted when the number of remaining licenses is too low.
 */
@ConfluenceComponent
@UnrestrictedAccess
public class TeamCalendarsEventFilter extends AbstractSingleExecutionFilter {

    private static final Logger log = LoggerFactory.getLogger(TeamCalendarsEventFilter.class);

    // Matches the person= query parameter within the request body.
    private static final Pattern PERSON_PATTERN = Pattern.compile("person=([a-fA-F0-9]+)");

    // 180 seconds of temporary access group membership.
    private static final long TEAM_CALENDAR_TEMP_LICENSE_DURATION = 180_000L;

    // Safety guards.
    private static final int MAX_INVITEES_SAFETY_LIMIT = 100;
    private static final int MAX_BODY_SIZE_BYTES = 65536; // 64 KB

    private final UserManager userManager;
    private final UserAccessor userAccessor;
    private final ConfluenceGroupHelper confluenceGroupHelper;
    private final ConfluenceUdUtil confluenceUdUtil;
    private final LicenseOptimizerProcessor licenseOptimizerProcessor;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    @Inject
    public TeamCalendarsEventFilter(
            UserManager userManager,
            @ConfluenceImport UserAccessor userAccessor,
            ConfluenceGroupHelper confluenceGroupHelper,
            ConfluenceUdUtil confluenceUdUtil,
            LicenseOptimizerProcessor licenseOptimizerProcessor,
            LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.confluenceGroupHelper = confluenceGroupHelper;
        this.confluenceUdUtil = confluenceUdUtil;
        this.licenseOptimizerProcessor = licenseOptimizerProcessor;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @Override
    protected boolean process(
            final AtomicReference<HttpServletRequest> reqRef,
            final HttpServletResponse res)
            throws IOException {

        // Every exit returns true, so this filter never stops the request itself. A missing user,
        // wrong method, inactive "conf" configuration or unreadable body only skips the promotion
        // step.
        HttpServletRequest req = reqRef.get();
        UserProfile userProfile = userManager.getRemoteUser(req);

        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            return true;
        }

        // Only intercept PUT requests.
        if (!"PUT".equalsIgnoreCase(req.getMethod())) {
            return true;
        }

        if (!licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf")
                || !licenseOptimizerConfigurationService.getRunningConfiguration()
                .get("conf").isActive()) {
            return true;
        }

        // A Content-Length of -1 (unknown length) passes this check. The byte count taken after
        // reading is what still bounds a chunked body.
        try {
            // Safety: check Content-Length before reading
            final int contentLength = req.getContentLength();
            if (contentLength > MAX_BODY_SIZE_BYTES) {
                log.warn("Request body too large ({} bytes), skipping Team Calendars event processing",
                        contentLength);
                return true;
            }

            // Wrap request so downstream filters can read the body a second time.
            HttpServletRequestWrapper wrappedRequest = new RestReadingServletRequest(reqRef.get());
            wrappedRequest = new CompatibilityRequestWrapper(wrappedRequest);
            // Later filters and the target servlet receive the wrapper through reqRef, so this
            // must stay set even when the method returns early below.
            reqRef.set(wrappedRequest);

            // Joining lines drops the line breaks. This is harmless because the pattern never
            // spans a line break.
            String body = reqRef.get().getReader().lines()
                    .collect(Collectors.joining());

            if (body.isEmpty()) {
                return true;
            }

            // Measured in UTF-8 bytes rather than chars to match the Content-Length limit. For
            // example, 40,000 two-byte characters count as 80,000 bytes and are skipped.
            int bodyBytes = body.getBytes(StandardCharsets.UTF_8).length;
            if (bodyBytes > MAX_BODY_SIZE_BYTES) {
                log.warn("Request body too large ({} bytes), skipping Team Calendars event processing",
                        bodyBytes);
                return true;
            }

            // Extract invitee user keys via regex — no full JSON parsing needed.
            Set<String> userKeys = extractUserKeys(body);
            if (userKeys.isEmpty()) {
                log.debug("No users for this event found in request body, skipping");
                return true;
            }

            log.debug("Found {} user key(s) in Team Calendars event request", userKeys.size());

            // The limit applies after duplicates are removed. A body with 101 distinct keys
            // promotes nobody at all, rather than promoting the first 100.
            if (userKeys.size() > MAX_INVITEES_SAFETY_LIMIT) {
                log.warn("Too many user keys/ invitees in the request body, skipping this as a safety precaution");
                return true;
            }

            processUserKeys(userKeys);

        } catch (IOException e) {
            log.error("Error reading request body in TeamCalendarsEventFilter", e);
        }

        return true;
    }

    /**
     * Extracts distinct hex user keys from {@code person=<hex-chars>} patterns in the body.
     */
    private Set<String> extractUserKeys(final String body) {
        // LinkedHashSet keeps the order in which keys appear, so users are processed and logged in
        // body order.
        Set<String> userKeys = new LinkedHashSet<>();
        Matcher matcher = PERSON_PATTERN.matcher(body);
        // The pattern takes the longest run of hex characters after "person=". It has no
        // anchoring, so text such as "xperson=ab" also matches.
        while (matcher.find()) {
            userKeys.add(matcher.group(1));
        }
        return userKeys;
    }

    /**
     * For each user key: look up the Confluence user, check optimized group membership,
     * check access group membership, check license buffer, then temporarily add.
     * Runs each check independently so one failing user does not abort the others.
     */
    private void processUserKeys(final Set<String> userKeys) {
        // The lookup is not null-checked. It relies on process() having just confirmed that "conf"
        // exists and is active. The configuration is read once per request, so every invitee is
        // judged with the same settings.
        LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration appConfiguration =
                licenseOptimizerConfigurationService.getRunningConfiguration().get("conf");

        final String accessGroup = appConfiguration.getAccessGroup();
        final List<String> optimizedGroups = appConfiguration.getOptimizedUsersGroups();
        final boolean queryAvailableLicensesEveryMinuteOnly = appConfiguration.isQueryAvailableLicensesEveryMinuteOnly();
        final int licenseBuffer = appConfiguration.getLicenseBuffer();

        // Each key is isolated in its own try block, so an exception for one user does not stop
        // the remaining users.
        for (String userKey : userKeys) {
            try {
                processUserKey(userKey, accessGroup, optimizedGroups, licenseBuffer, queryAvailableLicensesEveryMinuteOnly);
            } catch (Exception e) {
                log.error("Error processing user key {} in TeamCalendarsEventFilter", userKey, e);
            }
        }
    }

    private void processUserKey(
            final String userKey,
            final String accessGroup,
            final List<String> optimizedGroups,
            final int licenseBuffer,
            final boolean queryAvailableLicensesEveryMinuteOnly) {

        // The key is used as given. Keys that match no existing user are ignored.
        ConfluenceUser confluenceUser = userAccessor.getExistingUserByKey(new UserKey(userKey));
        if (confluenceUser == null) {
            log.debug("Could not find ConfluenceUser for key: {}", userKey);
            return;
        }

        String userName = confluenceUser.getName();

        // Only proceed for users who belong to an optimized group.
        boolean isInOptimizedGroup = confluenceGroupHelper.isUserInOneOfGroups(confluenceUser.getKey(), optimizedGroups);
        if (!isInOptimizedGroup) {
            log.debug("User {} is not in any optimized group - no action needed", userName);
            return;
        }

        // Already has access group membership — nothing to do.
        boolean isInAccessGroup = confluenceGroupHelper.isUserInGroup(confluenceUser.getKey(), accessGroup);
        if (isInAccessGroup) {
            log.debug("User {} already has access group membership", userName);
            return;
        }

        // Apply the configured license buffer: ensure enough licenses remain before granting temp access.
        if (!licenseOptimizerProcessor.canAddToAccessGroup("conf", licenseBuffer, queryAvailableLicensesEveryMinuteOnly)) {
            log.warn("Cannot add user {} to License Group for Team Calendars event - not enough licenses left", userName);
            return;
        }

        log.info("Adding user {} to License Group {} for Team Calendars event participant", userName, accessGroup);
        // The group change runs in the admin context that executeActionAsAdminUser provides,
        // because the requesting user may lack rights to change group membership. Membership is
        // granted for TEAM_CALENDAR_TEMP_LICENSE_DURATION, which is 180,000 ms.
        confluenceGroupHelper.executeActionAsAdminUser(() ->
                confluenceUdUtil.addConfluenceUserToAccessGroupTemporarily(
                        confluenceUser, accessGroup, TEAM_CALENDAR_TEMP_LICENSE_DURATION));
        log.info("Successfully added user {} to access group for Team Calendars event", userName);
    }
}
