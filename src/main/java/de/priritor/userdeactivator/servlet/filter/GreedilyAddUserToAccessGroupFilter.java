/*
 * Before a Jira or Confluence request is handled, hands it to the license optimizer processor,
 * which may add the current user to access groups. On Jira, if groups were added and the processor
 * raised its flag, the filter answers with a 307 to the same URL so the request is repeated.
 * Requests whose context-relative path starts with an ignored prefix from any active application
 * entry skip processing entirely. Processing errors are logged at debug level. Every path returns
 * true except the redirect, which returns false.
 */
package de.priritor.userdeactivator.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.helper.LicenseOptimizerProcessor;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@JiraComponent
@ConfluenceComponent
@UnrestrictedAccess
public class GreedilyAddUserToAccessGroupFilter extends AbstractSingleExecutionFilter {
    private final LicenseOptimizerProcessor licenseOptimizerProcessor;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    private final boolean isJiraPlatform;

    @Inject
    public GreedilyAddUserToAccessGroupFilter(final ComponentProvider cp, final LicenseOptimizerProcessor licenseOptimizerProcessor,
            final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.licenseOptimizerProcessor = licenseOptimizerProcessor;
        this.isJiraPlatform = cp.mp.atlasCompatApiFactory.isJiraPlatform();
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    /**
     * Only active entries contribute. A null configuration map, a missing key or an inactive entry
     * all give an empty list.
     */
    private List<String> getEndpointsToBeIgnoredForApplication(@Nonnull String appKey) {
        if (licenseOptimizerConfigurationService.getRunningConfiguration() != null
                && licenseOptimizerConfigurationService.getRunningConfiguration().containsKey(appKey)
                && licenseOptimizerConfigurationService.getRunningConfiguration().get(appKey).isActive()) {
            return licenseOptimizerConfigurationService.getRunningConfiguration().get(appKey).getEndpointsToBeIgnored();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Rebuilt from the running configuration on every request. Prefixes from all four application
     * keys are merged, duplicates included, whichever platform is running.
     */
    private List<String> getEndpointsToBeIgnored() {
        List<String> endpointsToBeIgnored = new ArrayList<String>();

        endpointsToBeIgnored.addAll(getEndpointsToBeIgnoredForApplication("jira-core"));
        endpointsToBeIgnored.addAll(getEndpointsToBeIgnoredForApplication("jira-servicedesk"));
        endpointsToBeIgnored.addAll(getEndpointsToBeIgnoredForApplication("jira-software"));
        endpointsToBeIgnored.addAll(getEndpointsToBeIgnoredForApplication("conf"));

        return endpointsToBeIgnored;
    }

    /**
     * Plain prefix match on the path: an entry /rest/api matches /rest/api/2/issue and also
     * /rest/apiX.
     */
    public boolean isIgnoredEndpoint(@Nonnull String path, @Nonnull List<String> endpointsToBeIgnored) {
        if (endpointsToBeIgnored.isEmpty()) {
            return false;
        } else {
            for (String endpoint : endpointsToBeIgnored) {
                if (path.startsWith(endpoint)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean process(final AtomicReference<HttpServletRequest> reqRef, final HttpServletResponse res) {
        // Example: URI /jira/rest/api/2/issue with context path /jira gives /rest/api/2/issue, the
        // form ignored prefixes are matched against.
        String path = reqRef.get().getRequestURI().substring(reqRef.get().getContextPath().length());

        if (isIgnoredEndpoint(path, getEndpointsToBeIgnored())) {
            getLogger().debug("Ignoring endpoint path as per config: {}", path);
            return true;
        }
        UserKey userKey;
        Set<String> addedGroups;
        // The processor fills this flag; it is only read after groups were actually added.
        AtomicBoolean redirectNeededFlag = new AtomicBoolean();

        try {
            Map.Entry<UserKey, Set<String>> userKeyAndAddedGroups = licenseOptimizerProcessor.process(reqRef, redirectNeededFlag, res);
            userKey = userKeyAndAddedGroups.getKey();
            addedGroups = userKeyAndAddedGroups.getValue();
        } catch (final Exception e) {
            getLogger().debug("Problem with License Optimizer processing", e);
            return true;
        }

        // No user or no added groups means there is nothing to repeat.
        if (userKey == null || addedGroups == null || addedGroups.isEmpty()) {
            return true;
        } else {
            getLogger().debug("{}: Done adding {} to groups '{}'", getFilterName(), userKey, addedGroups);
            // The flag is honoured only on Jira; on Confluence the request simply proceeds.
            boolean needToRepeatRequest = isJiraPlatform && redirectNeededFlag.get();
            if (needToRepeatRequest) {
                this.redirectRequestToItsOwnUrl(reqRef.get(), res);
                return false;
            }
            return true;
        }
    }

    @SuppressWarnings("deprecation")
    private void redirectRequestToItsOwnUrl(final HttpServletRequest req, final HttpServletResponse res) {
        String url = req.getRequestURL().toString();
        if (req.getQueryString() != null) {
            url += "?" + req.getQueryString();
        }
        // 307 keeps the request method and body when the request is repeated
        res.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
        // Uses addHeader rather than sendRedirect, which would set 302 instead of the 307 set
        // above.
        res.addHeader("Location", url);
    }
}
