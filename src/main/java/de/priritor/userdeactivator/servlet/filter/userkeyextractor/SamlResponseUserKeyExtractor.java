/*
 * Takes the SAMLResponse request parameter, Base64-decodes it with the MIME decoder and pulls the
 * text between NameID tags out by plain string search rather than XML parsing. The tag is tried
 * with the saml2 prefix first and without a prefix second. The name found is resolved through
 * UserManager; only a resolved key sets the redirect flag, and every failure returns null.
 */
package de.priritor.userdeactivator.servlet.filter.userkeyextractor;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the name of the user directly from the SAMLResponse parameter.
 */
public class SamlResponseUserKeyExtractor implements BiFunction<AtomicReference<HttpServletRequest>, AtomicBoolean, UserKey> {
    private static final Logger log = LoggerFactory.getLogger(SamlResponseUserKeyExtractor.class);
    private static final String ATTRIBUTE_NAME = "SAMLResponse";

    private final UserManager userManager;

    public SamlResponseUserKeyExtractor(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Worked example: for <saml2:NameID Format="f">jdoe</saml2:NameID> the slice runs from the
     * opening tag to one character past the start of the closing tag, giving <saml2:NameID
     * Format="f">jdoe<; the text between its first > and last < is jdoe. Null or empty arguments
     * or an absent tag give null.
     */
    private String getUserNameFromSamlResponseAttribute(String samlResponse, String attributeNameStart, String attributeNameEnd) {
        if (!StringUtil.isNullOrEmpty(samlResponse) && !StringUtil.isNullOrEmpty(attributeNameStart) && !StringUtil.isNullOrEmpty(attributeNameEnd)) {
            int partialStartIndex = samlResponse.indexOf(attributeNameStart);
            int partialEndIndex = samlResponse.indexOf(attributeNameEnd);
            if (partialStartIndex != -1 && partialEndIndex != -1) {
                String partialContent = samlResponse.substring(partialStartIndex, partialEndIndex + 1);
                partialStartIndex = partialContent.indexOf(">");
                partialEndIndex = partialContent.lastIndexOf("<");
                return partialStartIndex != -1 && partialEndIndex != -1 ? partialContent.substring(partialStartIndex + 1, partialEndIndex) : null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public UserKey apply(AtomicReference<HttpServletRequest> reqRef, AtomicBoolean redirectNeededFlag) {
        // getParameter covers both the query string and a form-encoded POST body.
        String parameterValue = reqRef.get().getParameter(ATTRIBUTE_NAME);
        if (parameterValue == null) {
            return null; //There is definitely no SAML stuff
        }

        String decodedParameter;
        try {
            // The MIME decoder skips line breaks and characters outside the alphabet; malformed
            // input throws IllegalArgumentException, which is caught below and treated as no user.
            byte[] decodedBytes = Base64.getMimeDecoder().decode(parameterValue);
            decodedParameter = new String(decodedBytes);
        } catch (RuntimeException e) {
            log.debug("Problem with decoding the parameter", e);
            return null;
        }

        // A null name from the lambda empties the Optional, as does an unknown user, so both end
        // as a null key.
        UserKey userKey = Optional.of(decodedParameter)
                .map(samlResponse -> {
                    String userName = getUserNameFromSamlResponseAttribute(samlResponse, "<saml2:NameID", "</saml2:NameID");
                    if (userName == null) {
                        userName = getUserNameFromSamlResponseAttribute(samlResponse, "<NameID", "</NameID");
                    }
                    log.debug("Username extracted from SAML response: {}", userName);
                    return userName;
                })
                .map(userManager::getUserProfile)
                .map(UserProfile::getUserKey)
                .orElse(null);

        if (userKey == null)
            return null;

        // Set only after a key resolved; a name with no matching user leaves the flag unchanged.
        redirectNeededFlag.set(true);

        return userKey;
    }
}
