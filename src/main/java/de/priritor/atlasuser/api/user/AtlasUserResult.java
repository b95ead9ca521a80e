package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;

/**
 * The outcome of one operation of the {@link AtlasUserAdapter} on one user.
 */
public interface AtlasUserResult {

    /**
     * @param reference The user the result is about.
     * @return A new builder, starting with NOT_MODIFIED and no error.
     */
    static AtlasUserResultBuilder builder(@Nonnull AtlasUserReference reference) {
        return new AtlasUserResultBuilder(reference);
    }

    /**
     * @return true for the operations that changed the user: ADDED, UPDATED and DELETED.
     */
    static boolean isModified(Operation operation) {
        // NOT_MODIFIED and FAILED are the unmodified outcomes. An operation constant added later
        // counts as unmodified unless it is added here.
        return operation == Operation.ADDED || operation == Operation.UPDATED || operation == Operation.DELETED;
    }

    /**
     * What an operation did to the user.
     */
    enum Operation {
        /** The user was created. */
        ADDED,
        /** The user existed and was changed. */
        UPDATED,
        /** The user was deleted. */
        DELETED,
        /** The user was read, or nothing needed to change. */
        NOT_MODIFIED,
        /** The operation failed; see the error type and messages. */
        FAILED
    }

    /**
     * Why an operation failed.
     */
    enum ErrorType {
        /** No error. */
        NONE,
        /** No user matched the reference. */
        NOT_FOUND,
        /** The directory of the reference does not exist. */
        DIRECTORY_NOT_FOUND,
        /** More than one user matched the reference. */
        NOT_UNIQUE,
        /** The reference names an attribute that cannot be searched. */
        INVALID_SEARCH_ATTRIBUTE,
        /** The user failed validation before the operation. */
        VALIDATION_FAILED,
        /** The host failed to carry out the operation. */
        OPERATION_FAILED
    }

    /**
     * Always present, even when no user matched, because the builder is created with it.
     */
    @Nonnull
    AtlasUserReference getReference();

    @Nonnull
    Operation getOperation();

    /**
     * @return The user handed to the adapter.
     */
    @Nonnull
    Optional<AtlasUser> getInputUser();

    /**
     * @return The user as stored before the operation.
     */
    @Nonnull
    Optional<AtlasUser> getInitialUser();

    /**
     * @return The user as stored after the operation (or as it would be stored, when simulated).
     */
    @Nonnull
    Optional<AtlasUser> getResultingUser();

    /**
     * Holds a summary rather than the exception, so the result can be kept and passed on without
     * the exception itself.
     */
    @Nonnull
    Optional<ExceptionInfo> getExceptionInfo();

    @Nonnull
    Optional<List<String>> getMessages();

    /**
     * Starts as NONE in a new builder.
     */
    @Nonnull
    ErrorType getErrorType();

    /**
     * @return The result of removing the user from another place, when the operation did that too.
     */
    @Nonnull
    Optional<AtlasUserResult> getRemoveInOtherResult();

    /**
     * @return true if nothing was written, and the result only shows what would have happened.
     */
    boolean isSimulated();

    /**
     * Reports whether the operation changed the user, as isModified(Operation) defines it. For a
     * simulated result, nothing was written either way.
     */
    boolean isModified();

    /**
     * @return true unless the operation is FAILED.
     */
    boolean isSuccess();
}
