package de.priritor.atlasuser.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import jakarta.annotation.Nullable;

/**
 * Holds progress for an operation that can be cancelled. The counters go up as results are passed
 * to add().
 */
public interface AtlasUserStatusObject extends CancelHandle {

    /**
     * @return The last status message or NULL
     */
    @Nullable
    String getStatusMessage();

    void setStatusMessage(@Nullable String msg);

    /**
     * @return The number of AtlasUserResult{ResultType=ADDED}
     */
    int getAddedCount();

    /**
     * @return The number of AtlasUserResult{ResultType=UPDATED}
     */
    int getUpdatedCount();

    /**
     * @return The number of AtlasUserResult{ResultType=DELETED}
     */
    int getDeletedCount();

    /**
     * @return The number of AtlasUserResult{ResultType=NOT_MODIFIED}
     */
    int getNotModifiedCount();

    /**
     * @return The number of AtlasUserResult{ResultType=FAILED}
     */
    int getFailedCount();

    /**
     * increment the by-filtered counter
     */
    void addFiltered();

    /**
     * @return the number of objects filtered
     */
    int getFilteredCount();

    /**
     * Each result is expected to raise the counter for its result type, and the total returned by
     * getResultCount().
     */
    void add(AtlasUserResult result);

    /**
     * @return The number of results total
     */
    int getResultCount();

}
