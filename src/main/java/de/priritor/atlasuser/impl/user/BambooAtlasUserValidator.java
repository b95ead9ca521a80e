/*
 * Adds Bamboo-specific username checks to the default create validation and runs the same checks
 * alone for renames. The name is taken from ATTR_NEW_NAME if present, otherwise from ATTR_NAME. It
 * is then tested for surrounding whitespace, length and forbidden characters, and the first test
 * that fails throws.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;

import jakarta.annotation.Nonnull;

import java.util.Objects;
import java.util.regex.Pattern;

@BambooComponent
public class BambooAtlasUserValidator extends DefaultAtlasUserValidator {

    private static final int MAX_NAME_LENGTH = 255;
    /**
     * Matches any run of ", ', <, >, / or backslash anywhere in the name; because find() is used,
     * a single such character is enough.
     */
    private static final Pattern illegalCharactersPattern = Pattern.compile("[\"'<>/\\\\]+");

    public void validateForCreate(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        super.validateForCreate(atlasUser);
        validateUsername(atlasUser);
    }

    public void validateForRenaming(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        validateUsername(atlasUser);
    }

    private void validateUsername(AtlasUser atlasUser) throws AtlasUserValidationFailedException {

        // ATTR_NEW_NAME has priority over ATTR_NAME for re-name operations
        String username = atlasUser.get("ATTR_NEW_NAME").orElse(atlasUser.get("ATTR_NAME").orElse(null));

        // A user with neither name passes here; for create, the parent's check on ATTR_NAME has
        // already run.
        if (username == null)
            return;

        // Every failure is reported against ATTR_NAME, even when the value came from
        // ATTR_NEW_NAME; e.g. " bob" fails at this check.
        if (!Objects.equals(username.trim(), username))
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME", username,
                    " must not have trailing or leading spaces.");

        // length() counts UTF-16 chars, so the 255 limit applies to that count.
        if (username.length() > MAX_NAME_LENGTH)
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME", username,
                    " must not exceed " + MAX_NAME_LENGTH + " characters.");

        if (illegalCharactersPattern.matcher(username).find())
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME",
                    username, " contains illegal characters. The following characters are invalid in usernames: " +
                    "'\\', `/`, '<', '>', ', or \".");
    }
}
