package de.priritor.atlasuser.api.group;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.impl.group.AtlasGroupResultBuilder;
import de.priritor.atlasuser.impl.group.ImmutableAtlasGroupResult;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;

/**
 * General wrapper class for all results that are returned by any action that has any kind of interaction with
 * Crowd groups.
 * */
public interface AtlasGroupResult {

    /**
     * Returns a new builder instance for this immutable.
     *
     * @param reference The reference to the group this builder will operate on.
     * @return A new instance of AtlasGroupResultBuilder to create and instance of this class.
     * */
    static AtlasGroupResultBuilder builder(AtlasGroupReference reference) {
        // The reference is fixed when the builder is made, so every result built from it, success
        // or error, reports the same group.
        return new AtlasGroupResultBuilder(reference);
    }

    /**
     * Create an instance of this class.
     *
     * @param json A String containing a JSON represenation of ImmutableAtlasGroupResult.
     * @return An ImmutableAtlasGroupResult. Cast to AtlasGroupResult to guarantee compatibility
     * @see ImmutableAtlasGroupResult
     * */
    static AtlasGroupResult fromJson(String json) {
        // Parsing is handed to ImmutableAtlasGroupResult, so the JSON has to match that type's
        // serialized form and not just this interface.
        return ImmutableAtlasGroupResult.fromJson(json);
    }

    /**
     * enum containing all possible operations performed on a {@link AtlasGroup} object.
     * */
    public enum Operation {
        /**
         * Group was created. Call to {@link AtlasGroupAdapter#create(AtlasGroup)} was made.
         * */
        ADDED,
        /**
         * Group was deleted. Call to {@link AtlasGroupAdapter#delete(AtlasGroupReference)} was made.
         * */
        DELETED,
        /**
         * Group was updated. Call to {@link AtlasGroupAdapter#update(AtlasGroup)} or {@link AtlasGroupAdapter#createOrUpdate(AtlasGroup)} was made.
         * */
        UPDATED,
        /**
         * Group was not modified.
         * */
        NOT_MODIFIED,
        /**
         * Not changed. Call to {@link AtlasGroupAdapter#read(AtlasGroupReference)} was made.
         * */
        NONE,
        /**
         * Filtered group.
         * */
        FILTERED,
        /**
         * Member added to group. See {@link AtlasGroupAdapter#addGroupToGroup(AtlasGroupReference, AtlasGroupReference)}.
         * */
        MEMBER_ADDED,
        /**
         * Member removed from group. See {@link AtlasGroupAdapter#removeGroupFromGroup(AtlasGroupReference, AtlasGroupReference)}.
         * */
        MEMBER_REMOVED
    }

    /**
     * enum containing all the possible error codes that can occur during a {@link AtlasGroupAdapter} operation.
     * */
    public enum ErrorType {
        /**
         * The group named by the reference did not exist in the directory searched.
         */
        NOT_FOUND,
        /**
         * The lookup matched more than one entry where a single one was expected.
         */
        NOT_UNIQUE,
        /**
         * Operation failed (the adapter threw an {@link de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException}).
         * */
        OPERATION_FAILED,
        /**
         * The directory that the Crowd group belongs to could not be found.
         * */
        DIRECTORY_NOT_FOUND,
        /**
         * A search was given an attribute that cannot be used as a search criterion.
         */
        INVALID_SEARCH_ATTRIBUTE,
        /**
         * Validation before the operation on the {@link AtlasGroupAdapter} failed.
         * */
        VALIDATION_FAILED;
    }


    /**
     * @return A reference to the group this result is for.
     * */
    @Nonnull
    AtlasGroupReference getReference();

    /**
     * @return The operation done on on the group. See {@link Operation}
     * */
    @Nonnull
    Optional<Operation> getOperation();

    /**
     * @return The group that was used to start the interaction with the {@link AtlasGroupAdapter}.
     * */
    @Nonnull
    Optional<AtlasGroup> getInputGroup();

    /**
     * @return The group returned from the database operation.
     * */
    @Nonnull
    Optional<AtlasGroup> getInitialGroup();

    /**
     * @return The group returned by {@link #getInitialGroup()} with the operations {@link #getOperation()} from the
     * {@link #getInputGroup()} the {@link AtlasGroupAdapter} was given at the beginning of the call applied to it.
     * */
    @Nonnull
    Optional<AtlasGroup> getResultingGroup();

    /**
     * @return The exception info if the call made to the {@link AtlasGroupAdapter} failed.
     * */
    @Nonnull
    Optional<ExceptionInfo> getExceptionInfo();

    /**
     * For example warnings that occurred during the call.
     *
     * @return An optional containing List of messages of the response, or an empty Optional if there were none.
     * */
    @Nonnull
    Optional<List<String>> getMessages();

    /**
     * @return See {@link ErrorType}
     * */
    @Nonnull
    Optional<ErrorType> getErrorType();

    /**
     * @return when this object was created.
     * */
    long getTimestamp();

    /**
     * @return Whether or not the adapter call modified the group given.
     * */
    boolean isModified();

    /**
     * @return Whether or not the call succeeded.
     * */
    boolean isSuccess();
}
