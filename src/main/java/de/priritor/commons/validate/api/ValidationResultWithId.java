/*
 * Adds a required string id to a validation result tree. The static factories hand construction to
 * ValidationResultWithIdImpl, taking an id alone, an existing result plus an id, or another result
 * that already carries one.
 */
package de.priritor.commons.validate.api;

import de.priritor.commons.validate.impl.ValidationResultWithIdImpl;

import jakarta.annotation.Nonnull;

/**
 * A ValidationResultWithId is a ValidationResult
 * which has an additional String id.
 */
public interface ValidationResultWithId extends ValidationResult {

    static ValidationResultWithId create(@Nonnull String id) {
        return new ValidationResultWithIdImpl(id);
    }

    static ValidationResultWithId create(@Nonnull ValidationResult validationResult, @Nonnull String id) {
        return new ValidationResultWithIdImpl(validationResult, id);
    }

    static ValidationResultWithId create(@Nonnull ValidationResultWithId validationResult) {
        return new ValidationResultWithIdImpl(validationResult);
    }

    @Nonnull
    String getId();

}
