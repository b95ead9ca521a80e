/*
 * Adds a username check to the inherited create and rename validation. After the superclass checks
 * pass, the name to validate is ATTR_NEW_NAME when present and ATTR_NAME otherwise, and it is
 * rejected if it contains any of the characters + , \ < > ' or a double quote. When neither
 * attribute is set, the check passes.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.UserRenamingBreaksMappingValidator;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.regex.Pattern;

@ConfluenceComponent
public class ConfluenceAtlasUserValidator extends UserRenamingBreaksMappingValidator {

    /**
     * find() is used with this class, so a single occurrence of any listed character anywhere in
     * the name fails validation.
     */
    private static final Pattern illegalCharactersPattern =
            Pattern.compile("[\\+,\\\\<>'\"]+");

    @Inject
    public ConfluenceAtlasUserValidator(
            final DirectoryAdapter directoryAdapter, DirectoryManager directoryManager) {
        super(directoryAdapter, directoryManager);
    }

    @Override
    public void validateForCreate(@Nonnull final AtlasUser atlasUser)
            throws AtlasUserValidationFailedException {
        // The superclass checks run first, so their errors are reported before any character
        // problem.
        super.validateForCreate(atlasUser);
        validateUsername(atlasUser);
    }

    @Override
    public void validateForRenaming(@Nonnull final AtlasUser atlasUser)
            throws AtlasUserValidationFailedException {
        super.validateForRenaming(atlasUser);
        validateUsername(atlasUser);
    }

    /**
     * Validate a username for create or renaming.
     *
     * @param atlasUser The AtlasUser to validate
     * @throws AtlasUserValidationFailedException if validation fails
     */
    private void validateUsername(@Nonnull final AtlasUser atlasUser)
            throws AtlasUserValidationFailedException {
        // A rename carries ATTR_NEW_NAME, which takes priority; otherwise the existing ATTR_NAME
        // is validated.
        String username = atlasUser.get("ATTR_NEW_NAME")
                .orElse(atlasUser.get("ATTR_NAME").orElse(null));
        if (username == null) {
            // no username, no problem
            return;
        }

        // For example "smith+test" or "o'neil" is rejected, while "smith.test" passes.
        if (illegalCharactersPattern.matcher(username).find()) {
            throw new AtlasUserValidationFailedException(
                    atlasUser.getReference(),
                    "ATTR_NAME",
                    username,
                    " contains illegal characters. The following characters are invalid in usernames: '+', ',', '\\', '<', '>', ', or \".");
        }
    }
}
