/*
 * Detects POST requests to the login form's authenticate endpoint, reads the JSON body for a
 * "username" field and resolves it to a user key. Before reading, it wraps the request twice and
 * stores the wrapper back in the shared reference, so later steps that take the request from the
 * reference get the wrapper. When a user is found, that user may also be added to the optimized
 * users groups configured for "jira-core" and "jira-software". The shared flag is never set.
 */
package de.priritor.userdeactivator.servlet.filter.userkeyextractor;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.rest.ui.helper.GroupHelper;
import de.priritor.userdeactivator.servlet.util.CompatibilityRequestWrapper;
import de.priritor.userdeactivator.servlet.util.RestReadingServletRequest;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewLoginFormUsernameUserKeyExtractor
        implements BiFunction<AtomicReference<HttpServletRequest>, AtomicBoolean, UserKey> {
    public static final String ATTRIBUTE_NAME = "username";
    /**
     * This path is matched as a suffix of the lower-cased request URI, so a context path in front
     * of it still matches.
     */
    private static final String FORM_AUTH_ENDPOINT = "/rest/tsv/1.0/authenticate";
    private static final Logger log = LoggerFactory.getLogger(NewLoginFormUsernameUserKeyExtractor.class);
    private final UserManager userManager;
    private final GroupHelper<?, ?> groupHelper;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    public NewLoginFormUsernameUserKeyExtractor(
            UserManager userManager,
            GroupHelper<?, ?> groupHelper,
            LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.userManager = userManager;
        this.groupHelper = groupHelper;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @Override
    public UserKey apply(AtomicReference<HttpServletRequest> reqRef, AtomicBoolean redirectNeededFlag) {
        if (!isAuthenticationEndpoint(reqRef.get())) {
            return null;
        }

        try {
            HttpServletRequestWrapper wrappedRequest = new RestReadingServletRequest(reqRef.get());
            wrappedRequest = new CompatibilityRequestWrapper(wrappedRequest);
            // The reference is replaced before the body is read, and stays replaced even when the
            // body turns out not to be a login payload.
            reqRef.set(wrappedRequest);
            // Lines are joined without separators and the result is trimmed, so the brace checks
            // below see the first and last non-blank characters.
            String body = wrappedRequest.getReader().lines().collect(Collectors.joining()).trim();

            // This is a cheap text test before parsing. The substring check only shows that
            // "username" occurs somewhere, so {"x":"username"} passes here and is settled to null
            // by the parse below.
            if (!body.startsWith("{") || !body.endsWith("}") || !body.contains(ATTRIBUTE_NAME)) {
                return null;
            }

            // Each step turns a missing piece into an empty Optional, all ending in null. These
            // are a failed parse, no username field, a non-text field (textValue gives null for
            // numbers) or an unknown user.
            UserKey userKey = GlobalObjectMapper
                    .deserializeFromJson(body)
                    .map(node -> node.get(ATTRIBUTE_NAME))
                    .map(JsonNode::textValue)
                    .map(userManager::getUserProfile)
                    .map(UserProfile::getUserKey)
                    .orElse(null);

            if (userKey != null) {
                addToOptimizedGroupsOnLoginIfConfigured(userKey);
            }

            return userKey;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The two applications are checked independently and in this order, so a user can be added to
     * the groups of both.
     */
    private void addToOptimizedGroupsOnLoginIfConfigured(UserKey userKey) {
        final Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> runningConfig =
                licenseOptimizerConfigurationService.getRunningConfiguration();

        addToOptimizedGroupsForApp(userKey, runningConfig, "jira-core");
        addToOptimizedGroupsForApp(userKey, runningConfig, "jira-software");
    }

    /**
     * Adds the user to every group in the application's optimized users list. This happens only
     * when the application is in the running configuration, is active, is set to add on login, has
     * a non-empty list, and the user is in none of those groups yet. Example: with groups [a, b]
     * and the user already in b, nothing is added. Membership in any one listed group is enough to
     * skip.
     */
    private void addToOptimizedGroupsForApp(
            UserKey userKey,
            Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> runningConfig,
            String appKey) {
        if (!runningConfig.containsKey(appKey)) {
            return;
        }

        LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration config = runningConfig.get(appKey);

        if (!config.isActive() || !config.isAddToOptimizedUsersGroupsOnLogin()) {
            return;
        }

        List<String> optimizedGroups = config.getOptimizedUsersGroups();

        if (optimizedGroups == null || optimizedGroups.isEmpty()) {
            return;
        }

        if (groupHelper.isUserInOneOfGroups(userKey, optimizedGroups)) {
            return;
        }

        for (String group : optimizedGroups) {
            log.debug("Login form: adding user {} to optimized group {} for app {}.", userKey, group, appKey);

            groupHelper.addToGroup(userKey, group);
        }
    }

    /**
     * Lower-casing the URI makes the suffix match case-insensitive, and the method comparison
     * ignores case as well.
     */
    private boolean isAuthenticationEndpoint(HttpServletRequest req) {
        String uri = req.getRequestURI().toLowerCase();

        return "POST".equalsIgnoreCase(req.getMethod()) && uri.endsWith(FORM_AUTH_ENDPOINT);
    }
}
