/*
 * Intercepts POST user searches carrying a user-options macro payload and answers them with its
 * own JSON list of matching users. process passes the request on unless all of these hold: a
 * logged-in caller, the Confluence platform, an access check, an active 'conf' running
 * configuration, both form parameters present, and a Base64 payload containing the macro markup.
 * When they all hold, it maps each found profile to a display name and a Base64-encoded
 * user-reference XML value. It serialises the list under optionsBean, writes the body itself and
 * returns false. Every other path returns true without writing a body.
 */
package de.priritor.userdeactivator.servlet.filter.confluence;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.servlet.filter.AbstractSingleExecutionFilter;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that answers the user searches of the Scaffolding App's User Options
 * macro
 */
@ConfluenceComponent
@UnrestrictedAccess
public class ConfluenceAppFireScaffoldingUserListMacroFilter extends AbstractSingleExecutionFilter
{
    /**
     * Fixed at construction; on any other platform the filter never answers a request.
     */
    private final boolean isConfluence;
    private final ComponentProvider cp;
    private final ConfluenceUdUtil confluenceUdUtil;
    private final UserManager userManager;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;

    private static final Logger log = LoggerFactory.getLogger(ConfluenceAppFireScaffoldingUserListMacroFilter.class);

    @Inject
    public ConfluenceAppFireScaffoldingUserListMacroFilter(final ComponentProvider cp, final ConfluenceUdUtil confluenceUdUtil,
                                                           final UserManager userManager, final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService)
    {
        this.cp = cp;
        this.isConfluence = cp.mp.atlasCompatApiFactory.isConfluencePlatform();
        this.confluenceUdUtil = confluenceUdUtil;
        this.userManager = userManager;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
    }

    @Override
    protected boolean process(final AtomicReference<HttpServletRequest> reqRef, final HttpServletResponse res) throws IOException
    {
        final HttpServletRequest req = reqRef.get();
        final UserProfile userProfile = userManager.getRemoteUser(req);
        // Anonymous callers, or profiles missing a key or username, are passed through unchanged.
        if (userProfile == null || userProfile.getUserKey() == null || userProfile.getUsername() == null) {
            return true;
        }
        if (!isConfluence || !"POST".equalsIgnoreCase(req.getMethod())) {
            return true;
        }

        // Continues if either variant of the check succeeds. The search below also requires the
        // false variant, so passing only the true variant writes an empty list.
        if (!confluenceUdUtil.hasConfluenceAccess(true) && !confluenceUdUtil.hasConfluenceAccess(false)) {
            return true;
        }

        // The 'conf' entry must exist and be active; its other settings are read from the same
        // entry further down.
        if (licenseOptimizerConfigurationService.getRunningConfiguration().containsKey("conf") && licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isActive()) {
            try {
                if (req.getParameter("autoField") == null || req.getParameter("jsonContent") == null) {
                    log.debug("autoField is null or jsonContent is null");
                    return true;
                }

                final String searchTerm = req.getParameter("autoField");
                final String jsonContent = req.getParameter("jsonContent");
                // A malformed Base64 value makes the decoder throw IllegalArgumentException, which
                // is not an IOException and so leaves process through the caller.
                final String jsonContentDecoded = decodeBase64(jsonContent);
                // Matches the literal text with backslash-escaped quotes, that is, the macro
                // markup as it appears inside a JSON string within the decoded payload; plain
                // unescaped quotes would not match.
                if (!jsonContentDecoded.contains("<ac:structured-macro ac:name=\\\"user-options\\\"")) {
                    log.debug("The payload doesn't seem to belong to the Scaffolding App's User Options macro");
                    return true;
                }

                List<ScaffoldingAppUserEntity> usersFoundBySearch = new ArrayList<>();
                final boolean isOptimisedUserSearchForAnyDirectoryEnabled = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").isOptimisedUserSearch();
                final Long searchOnlyInDirectoryId = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").getSearchOnlyInDirectoryId();
                final boolean searchOnlyInDirectory = licenseOptimizerConfigurationService.getRunningConfiguration().get("conf").searchOnlyInDirectory();
                if (confluenceUdUtil.hasConfluenceAccess(false)) {
                    // Requests at most 10 usernames from offset 0. Names whose profile cannot be
                    // resolved are dropped, so fewer entries may result. For example, full name A
                    // B with username ab becomes the display name 'A B (ab)'.
                    usersFoundBySearch = confluenceUdUtil.getUsernames(searchTerm, 0, 10, isOptimisedUserSearchForAnyDirectoryEnabled, searchOnlyInDirectoryId, searchOnlyInDirectory)
                        .stream()
                        .map(cp.sp.userManager::getUserProfile)
                        .filter(Objects::nonNull)
                        .map(up -> new ScaffoldingAppUserEntity(up.getFullName() + " (" + up.getUsername() + ")",
                            wrapAndEncodeUserKeyValue(up.getUserKey().getStringValue())))
                        .collect(Collectors.toList());
                }

                // An empty Optional from serialisation means nothing is written and the request
                // passes through.
                final Optional<String> responseBody = GlobalObjectMapper.serializeToJson(new ScaffoldingAppUserSearchResponse(usersFoundBySearch));
                if (!responseBody.isPresent()) {
                    return true;
                }

                // If all is good, let's prepare the response
                this.prepareStatusAndHeaders(res);
                // Status and headers are set before the first write, since writing to the stream
                // can commit the response.
                res.getOutputStream().write(responseBody.get().getBytes(StandardCharsets.UTF_8));
                return false;
            }
            catch (IOException e) {
                // A write failure is swallowed and the request passed through, although status and
                // headers have already been set.
                return true;
            }
        }
        else {
            return true;
        }
    }

    private String wrapAndEncodeUserKeyValue(final String userKey)
    {
        // %n is the platform line separator, so the encoded bytes differ between LF and CRLF
        // systems. For key k, the XML is '<UserReference>', a newline, '  <userKey>k</userKey>', a
        // newline, then '</UserReference>'.
        final String xmlContent = String.format("<UserReference>%n  <userKey>%s</userKey>%n</UserReference>", userKey);
        return Base64.getEncoder().encodeToString(xmlContent.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes standard, not URL-safe, Base64 as UTF-8. It throws IllegalArgumentException on
     * invalid input and NullPointerException on null.
     */
    public static String decodeBase64(final String encodedString)
    {
        final byte[] decodedBytes = Base64.getDecoder().decode(encodedString);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Field visibility ANY lets Jackson serialise the private final fields without getters;
     * NON_NULL omits a null name or value.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static class ScaffoldingAppUserEntity
    {
        private final String name;
        /**
         * Base64 user-reference XML produced by wrapAndEncodeUserKeyValue.
         */
        private final String value;

        public ScaffoldingAppUserEntity(final String name, final String value)
        {
            this.name = name;
            this.value = value;
        }
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private static class ScaffoldingAppUserSearchResponse
    {
        /**
         * The field name becomes the JSON key, giving {"optionsBean":[{"name":...,"value":...}]};
         * an empty search gives an empty array.
         */
        private final List<ScaffoldingAppUserEntity> optionsBean;

        public ScaffoldingAppUserSearchResponse(final List<ScaffoldingAppUserEntity> optionsBean)
        {
            this.optionsBean = optionsBean;
        }
    }

    /**
     * Sets status 200, a UTF-8 JSON content type, cache-disabling directives and a sandbox
     * Content-Security-Policy; it must run before the body is written.
     */
    private void prepareStatusAndHeaders(final HttpServletResponse res)
    {
        res.setStatus(HttpServletResponse.SC_OK);
        res.setHeader("Content-Type", "application/json;charset=utf-8");
        res.setHeader("Cache-Control", "no-cache,no-store,no-transform");
        res.setHeader("Content-Security-Policy", "sandbox");
    }
}
