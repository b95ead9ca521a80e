/*
 * Reports that one attribute of one user failed validation, keeping the user reference, the
 * attribute key and its value. The full message is built once in the constructor, not passed to
 * super, so getMessage is overridden to return it.
 */
package de.priritor.atlasuser.api.exception;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public class AtlasUserValidationFailedException extends Exception {

    private final String key;
    private final String value;
    private final String message;
    private final AtlasUserReference atlasUserReference;

    public AtlasUserValidationFailedException(@Nonnull AtlasUserReference atlasUserReference, @Nonnull String key, @Nullable String value, @Nonnull String messageSuffix) {
        this.atlasUserReference = atlasUserReference;
        this.key = key;
        this.value = value;
        // For example, key "email", a null value and suffix "is invalid" give "<reference>:
        // email:NULL is invalid", where the reference part comes from its toString.
        this.message = atlasUserReference.toString() + ": " + key + ":" + (value == null ? "NULL" : value) + " "+ messageSuffix;
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public String getValue() {
        return value;
    }

    @Nonnull
    public AtlasUserReference getAtlasUserReference() {
        return atlasUserReference;
    }

    @Override
    @Nonnull
    public String getMessage() {
        return message;
    }

}
