package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;

import jakarta.annotation.Nonnull;

/**
 * Checks users before the adapter creates, updates or renames them.
 */
public interface AtlasUserValidator {

    /**
     * Throwing rejects the user, and the create is not carried out.
     */
    void validateForCreate(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException;

    /**
     * Throwing rejects the user, and the update is not carried out.
     */
    void validateForUpdate(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException;

    /**
     * Called when the user carries "ATTR_NEW_NAME" and is to be renamed to it.
     */
    void validateForRenaming(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException;
}
