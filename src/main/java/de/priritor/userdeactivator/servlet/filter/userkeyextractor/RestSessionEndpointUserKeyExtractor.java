/*
 * Recognises a POST to a REST session path and resolves the posted user name to a UserKey. The
 * request in reqRef is replaced by a wrapper before its body is read, so the caller continues with
 * that wrapper afterwards. The body is read as text, screened cheaply, then parsed as JSON; the
 * username field goes through UserManager to a profile and its key. When a key is found the
 * redirect flag is set, and any missing step yields null.
 */
package de.priritor.userdeactivator.servlet.filter.userkeyextractor;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.userdeactivator.servlet.util.CompatibilityRequestWrapper;
import de.priritor.userdeactivator.servlet.util.RestReadingServletRequest;
import de.priritor.userdeactivator.util.GlobalObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Extracts a userKey from a REST request to the common /rest/auth/1 (or /rest/auth/latest) endpoint.
 */
public class RestSessionEndpointUserKeyExtractor implements BiFunction<AtomicReference<HttpServletRequest>, AtomicBoolean, UserKey> {
    /**
     * Matched by suffix against the lower-cased request URI, so a context path in front still
     * matches and letter case in the URI is ignored.
     */
    private static final String URI_PATH_1 = "/rest/auth/1/session";
    private static final String URI_PATH_2 = "/rest/auth/latest/session";
    private static final String FIELD_NAME = "username";

    private final UserManager userManager;

    public RestSessionEndpointUserKeyExtractor(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public UserKey apply(AtomicReference<HttpServletRequest> reqRef, AtomicBoolean redirectNeededFlag) {
        if (!isRightPath(reqRef.get())) {
            return null;
        }

        try {
            HttpServletRequestWrapper wrappedRequest = new RestReadingServletRequest(reqRef.get());
            wrappedRequest = new CompatibilityRequestWrapper(wrappedRequest);
            // The swap happens before reading, so the caller's reference points at the wrapper
            // whose reader is used below, even when null is returned later.
            reqRef.set(wrappedRequest);

            String body = reqRef.get().getReader().lines().collect(Collectors.joining()).trim();
            // Cheap screen before parsing: {"username":"jdoe"} passes, while a body not wrapped in
            // braces or lacking the text username returns null unparsed.
            if (!body.startsWith("{") || !body.endsWith("}") || !body.contains(FIELD_NAME)) {
                return null;
            }

            // Each map step turns a null into an empty Optional, so a missing field, a non-text
            // value or an unknown user all end as null.
            UserKey result = GlobalObjectMapper.deserializeFromJson(body)
                    .map(node -> node.get(FIELD_NAME))
                    .map(JsonNode::textValue)
                    .map(userManager::getUserProfile)
                    .map(UserProfile::getUserKey)
                    .orElse(null);
            if (result != null) {
                redirectNeededFlag.set(true);
            }
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    private boolean isRightPath(HttpServletRequest req) {
        String uri = req.getRequestURI().toLowerCase();
        return "POST".equalsIgnoreCase(req.getMethod()) && (uri.endsWith(URI_PATH_1) || uri.endsWith(URI_PATH_2));
    }
}
