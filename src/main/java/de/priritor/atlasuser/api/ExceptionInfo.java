package de.priritor.atlasuser.api;

import de.priritor.atlasuser.impl.ExceptionInfoImpl;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

/**
 * Serializable summary of an exception, kept in operation results instead of the exception itself.
 */
public interface ExceptionInfo {

    /**
     * @param throwable The exception to describe.
     * @return A summary holding the class name, message and stack of the exception and its causes.
     */
    @Nonnull
    static ExceptionInfo from(@Nonnull Throwable throwable) {
        // Only a summary is kept, so a result holding it needs none of the exception's own classes
        // to be stored or passed on.
        return ExceptionInfoImpl.of(throwable);
    }

    /**
     * @return The message of the exception, which may be null.
     */
    @Nullable
    String getMessage();
}
