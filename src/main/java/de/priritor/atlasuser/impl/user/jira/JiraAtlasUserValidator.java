/*
 * Adds Jira-specific checks on top of the inherited validator. At creation the user name is capped
 * in length. At renaming the inherited mapping checks run only when the new name is already taken
 * in Jira. For create, rename and update, every entity property attribute must hold valid JSON.
 * Each method throws AtlasUserValidationFailedException at the first rule that is broken.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.UserRenamingBreaksMappingValidator;
import de.priritor.commons.util.JSONUtil;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Optional;

@JiraComponent
public class JiraAtlasUserValidator extends UserRenamingBreaksMappingValidator {

    /**
     * ATTR_NAME is limited to 60 characters at creation only, and a missing name counts as empty
     * and passes.
     */
    private static final int MAX_NAME_LENGTH = 60;
    private final UserKeyService userKeyService;

    @Inject
    public JiraAtlasUserValidator(DirectoryAdapter directoryAdapter, DirectoryManager directoryManager,
                                  @JiraImport UserKeyService userKeyService) {
        super(directoryAdapter, directoryManager);
        this.userKeyService = userKeyService;
    }

    @Override
    public void validateForCreate(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        // The inherited checks run first, so their failures are reported before the length and
        // JSON checks.
        super.validateForCreate(atlasUser);
        String name = atlasUser.get("ATTR_NAME").orElse("");
        if (name.length() > MAX_NAME_LENGTH) {
            throw new AtlasUserValidationFailedException(atlasUser.getReference(), "ATTR_NAME", name,
                    " must not exceed " + MAX_NAME_LENGTH +
                            " characters due to https://jira.atlassian.com/browse/JRASERVER-42614");
        }

        validateEntityProperties(atlasUser);
    }

    @Override
    public void validateForRenaming(@Nonnull AtlasUser userToUpdate) throws AtlasUserValidationFailedException {
        // The new name comes from ATTR_NEW_NAME and falls back to ATTR_NAME, so validation fails
        // only when both are absent.
        final String newName = userToUpdate.get("ATTR_NEW_NAME").orElse(userToUpdate.get("ATTR_NAME").orElse(null));
        if (newName == null) {
            throw new AtlasUserValidationFailedException(userToUpdate.getReference(), "newUsername", null, "newUsername not given");
        }
        // The key lookup tells whether Jira already has a user under the new name.
        final String key = userKeyService.getKeyForUsername(newName);
        if (key != null) {
            // Only run the mapping checks if a user with the new name already exists.
            super.validateForRenaming(userToUpdate);
        }

        validateEntityProperties(userToUpdate);
    }

    @Override
    public void validateForUpdate(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        super.validateForUpdate(atlasUser);
        validateEntityProperties(atlasUser);
    }

    /**
     * Checks only attributes that start with JIRA.EPROP., the prefix the attribute adapter writes
     * as entity properties. A present value must pass JSONUtil.isValidJson. An absent value
     * passes, because the adapter treats it as a request to delete.
     */
    public void validateEntityProperties(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        for (String key : atlasUser.getAttributeKeys()) {
            if (key.startsWith("JIRA." + JiraApplicationAttributeAdapter.PREFIX_ENTITY_PROPERTIES)) {

                final Optional<String> valueOpt = atlasUser.get(key);
                if (valueOpt.isPresent() && !JSONUtil.isValidJson(valueOpt.get())) {
                    throw new AtlasUserValidationFailedException(atlasUser.getReference(), key, valueOpt.get(),
                            "is no valid JSON");
                }
            }
        }
    }
}
