/*
 * Recognises two-legged impersonation requests and resolves the user named in the requestor
 * parameter to a user key. apply runs its checks cheapest first: the query string text, the
 * feature switch and active applications, all OAuth parameters with an empty token, the consumer
 * verifier, and then the user lookup. The static helpers parse and validate text without touching
 * the request and are package-visible. Any RuntimeException becomes null. Neither the shared flag
 * nor the request reference is changed.
 */
package de.priritor.userdeactivator.servlet.filter.userkeyextractor;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the user key from an application link's two-legged OAuth impersonation request (oauth token empty,
 * requestor id in the {@code xoauth_requestor_id} query parameter).
 * <p>
 * Only requests from OAuth consumers that are explicitly registered as impersonation consumers are considered, and
 * only when re-licensing on application link requests is enabled.
 */
public class OAuthImpersonationUserKeyExtractor
        implements BiFunction<AtomicReference<HttpServletRequest>, AtomicBoolean, UserKey> {
    static final String XOAUTH_REQUESTOR_ID = "xoauth_requestor_id";

    // Longer requestor ids are ignored
    static final int MAX_USERNAME_LENGTH = 255;

    private static final String OAUTH_TOKEN = "oauth_token";
    private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    /**
     * isTwoLeggedOAuthImpersonationRequest needs every one of these names present, taken from the
     * query string or the Authorization header.
     */
    private static final String[] REQUIRED_OAUTH_PARAMS = {
        OAUTH_CONSUMER_KEY, OAUTH_TOKEN, "oauth_signature_method", "oauth_signature", "oauth_timestamp", "oauth_nonce"
    };
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String OAUTH_SCHEME = "oauth";
    private static final Logger log = LoggerFactory.getLogger(OAuthImpersonationUserKeyExtractor.class);

    private final UserManager userManager;
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    private final OAuthImpersonationConsumerVerifier consumerVerifier;

    public OAuthImpersonationUserKeyExtractor(
            UserManager userManager,
            LicenseOptimizerConfigurationService licenseOptimizerConfigurationService,
            OAuthImpersonationConsumerVerifier consumerVerifier) {
        this.userManager = userManager;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
        this.consumerVerifier = consumerVerifier;
    }

    @Override
    public UserKey apply(AtomicReference<HttpServletRequest> reqRef, AtomicBoolean redirectNeededFlag) {
        try {
            HttpServletRequest request = reqRef.get();
            String queryString = request.getQueryString();

            // Cheap early out for requests without requestor parameter
            if (queryString == null || !queryString.contains(XOAUTH_REQUESTOR_ID + "=")) {
                return null;
            }

            // This runs after the string test, so the configuration is read only for requests that
            // mention the requestor parameter.
            if (!isFeatureEnabled()) {
                return null;
            }

            Map<String, String> oauthParams = extractOAuthParameters(
                    request.getHeader(AUTHORIZATION_HEADER), queryString);

            if (!isTwoLeggedOAuthImpersonationRequest(oauthParams)) {
                return null;
            }

            if (!consumerVerifier.isRegisteredImpersonationConsumer(oauthParams.get(OAUTH_CONSUMER_KEY))) {
                return null;
            }

            // The contains test above also matches names such as my_xoauth_requestor_id. The exact
            // prefix match here rejects those with null.
            String username = extractRequestorId(queryString);

            if (username == null) {
                return null;
            }

            UserProfile profile = userManager.getUserProfile(username);

            if (profile == null) {
                log.debug("Applink OAuth impersonation request for unknown user, not re-licensing");

                return null;
            }

            log.debug("Applink OAuth impersonation request identified user {}", profile.getUserKey());

            return profile.getUserKey();
        } catch (RuntimeException e) {
            log.debug("Problem while processing potential applink OAuth impersonation request", e);

            return null;
        }
    }

    /**
     * True only when application link re-licensing is switched on and at least one application in
     * the running configuration is active. A null running configuration counts as disabled.
     */
    private boolean isFeatureEnabled() {
        if (!licenseOptimizerConfigurationService.isRelicenseOnApplicationLinkRequestsEnabled()) {
            return false;
        }

        Map<String, LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration> running =
                licenseOptimizerConfigurationService.getRunningConfiguration();

        return running != null
                && running.values().stream()
                        .anyMatch(LicenseOptimizerConfigurationEnhancer.ApplicationConfiguration::isActive);
    }

    /**
     * Collects oauth_-prefixed parameters from the query string, then from an Authorization header
     * whose trimmed text starts with "oauth" in any case. A header value replaces a query value of
     * the same name because it is put later. Header values lose one pair of surrounding double
     * quotes before decoding. Example: OAuth oauth_token="", oauth_consumer_key="k" maps
     * oauth_token to the empty string and oauth_consumer_key to k.
     */
    static Map<String, String> extractOAuthParameters(String authorizationHeader, String queryString) {
        Map<String, String> params = new HashMap<>();

        if (queryString != null) {
            for (String pair : queryString.split("&")) {
                int eq = pair.indexOf('=');

                // eq > 0 skips pairs without '=' and pairs with an empty name such as "=x". A pair
                // such as "oauth_token=" gives the empty value that marks the two-legged case.
                if (eq > 0) {
                    String name = pair.substring(0, eq);

                    if (name.startsWith("oauth_")) {
                        // percentDecode can return null for a malformed escape, so a name may map
                        // to null. The token check then fails, because null is not the empty
                        // string.
                        params.put(name, percentDecode(pair.substring(eq + 1)));
                    }
                }
            }
        }

        if (authorizationHeader != null
                && authorizationHeader.trim().toLowerCase(Locale.ROOT).startsWith(OAUTH_SCHEME)) {
            String headerParams = authorizationHeader.trim().substring(OAUTH_SCHEME.length());

            for (String pair : headerParams.split(",")) {
                int eq = pair.indexOf('=');

                if (eq > 0) {
                    String name = pair.substring(0, eq).trim();
                    String value = pair.substring(eq + 1).trim();

                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }

                    if (name.startsWith("oauth_")) {
                        params.put(name, percentDecode(value));
                    }
                }
            }
        }

        return params;
    }

    /**
     * Every required name must be present, and the token must be exactly the empty string. A token
     * with any text, or a null left by failed decoding, gives false.
     */
    static boolean isTwoLeggedOAuthImpersonationRequest(Map<String, String> oauthParams) {
        for (String required : REQUIRED_OAUTH_PARAMS) {
            if (!oauthParams.containsKey(required)) {
                return false;
            }
        }

        return "".equals(oauthParams.get(OAUTH_TOKEN));
    }

    /**
     * Returns the decoded value of the first pair whose name is exactly xoauth_requestor_id,
     * ignoring later duplicates. Example: "a=1&xoauth_requestor_id=j%40x&xoauth_requestor_id=k"
     * gives "j@x".
     */
    static String extractRequestorId(String queryString) {
        if (queryString == null) {
            return null;
        }

        for (String pair : queryString.split("&")) {
            if (pair.startsWith(XOAUTH_REQUESTOR_ID + "=")) {
                String value = pair.substring(XOAUTH_REQUESTOR_ID.length() + 1);

                // Length is measured before decoding, so the 255 limit applies to the encoded
                // form: "%41" counts as three characters.
                if (value.isEmpty() || value.length() > MAX_USERNAME_LENGTH) {
                    return null;
                }

                return percentDecode(value);
            }
        }

        return null;
    }

    /**
     * Decodes as UTF-8 and turns '+' into a space. An incomplete escape such as "%4" makes
     * URLDecoder throw IllegalArgumentException, which is caught here and returned as null.
     */
    private static String percentDecode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | RuntimeException e) {
            log.debug("Could not percent-decode value", e);

            return null;
        }
    }
}
