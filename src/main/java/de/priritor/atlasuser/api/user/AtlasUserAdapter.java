package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Interface to manage/modify/change/delete/read/whatever users.
 * */
public interface AtlasUserAdapter {

    /**
     * Decides how attributes already stored on a user are carried over when that user is saved
     * again through createOrUpdate.
     */
    enum CopyBehaviour {
        /**
         * Don't copy/move any old attributes to the new attributes.
         * */
        NONE,

        /**
         * Copy old attributes to the new user object, if not present in the new user object.
         * */
        COPY,

        /**
         * Copy the old attributes to the new user, only if the attribute is present in the list of knownKeys.
         * */
        MOVE
    }


    /* ************************** create operations ************************** */

    AtlasUserResultBuilder createAndReturnBuilder(
            @Nonnull AtlasUser userToCreate,
            long lastKnownTimestamp,
            @Nullable AttributeIndex attributeIndex,
            @Nullable Collection<String> knownKeys,
            boolean simulate
    );


    /**
     * Saves the AtlasUser in the database.
     *
     * @param userToCreate The user you want to save.
     * @param lastKnownTimestamp Last known timestamp value to ensure no concurrent modification happens.
     * @param attributeIndex A dictionary-like index of attribute-name -&gt; attribute-value -&gt;  List&lt;Users&gt; for easy lookup.
     * @param knownKeys The well-known attribute keys.
     * @param simulate If true, then this call will have no effect on the database.
     * @return The same user you sent with some additional data on what exactly happened during the operation.
     * */
    @Nonnull
    default AtlasUserResult create(
            @Nonnull AtlasUser userToCreate,
            long lastKnownTimestamp,
            @Nullable AttributeIndex attributeIndex,
            @Nullable Collection<String> knownKeys,
            boolean simulate
    ){
        // Every full create overload ends here. The builder is built straight away, so callers
        // that need to change the result first should call createAndReturnBuilder instead.
        return createAndReturnBuilder(userToCreate, lastKnownTimestamp, attributeIndex, knownKeys, simulate).build();
    }

    /**
     * See {@link #createAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult create(@Nonnull AtlasUser userToCreate, long lastKnownTimestamp, @Nullable Collection<String> knownKeys, boolean simulate){
        // Passing null for the index leaves any attribute lookup to the implementation.
        return create(userToCreate, lastKnownTimestamp, null, knownKeys, simulate);
    }

    /**
     * See {@link #createAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult create(@Nonnull AtlasUser userToCreate, long lastKnownTimestamp, boolean simulate){
        // Passing no known keys and no index leaves both choices to the implementation.
        return create(userToCreate, lastKnownTimestamp, null, null, simulate);
    }

    /**
     * See {@link #createAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult create(@Nonnull AtlasUser userToCreate, long lastKnownTimestamp){
        // Defaults to a real write, not a simulation.
        return create(userToCreate, lastKnownTimestamp, false);
    }

    /**
     * See {@link #createAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult create(@Nonnull AtlasUser userToCreate, @Nullable Collection<String> knownKeys, boolean simulate){
        // The current time stands in for the last known timestamp, so the call has no earlier read
        // state to compare against.
        return create(userToCreate, System.currentTimeMillis(), null, knownKeys, simulate);
    }

    /**
     * See {@link #createAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult create(@Nonnull AtlasUser userToCreate, @Nullable Collection<String> knownKeys){
        // Defaults to a real write, not a simulation.
        return create(userToCreate, knownKeys, false);
    }

    /**
     * See {@link #createAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult create(@Nonnull AtlasUser userToCreate){
        // Uses the current time as the timestamp, with no index or known keys, and performs a real
        // write.
        return create(userToCreate, System.currentTimeMillis(), null, null, false);
    }

    /**
     * See {@link #createAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult create(@Nonnull AtlasUser userToCreate, boolean simulate){
        // Same defaults as the one-argument create, except that the caller decides whether to
        // simulate.
        return create(userToCreate, System.currentTimeMillis(), null, null, simulate);
    }


    /* ************************** read user operations ************************** */

    /**
     * Read a user with the given username and directoryID into an AtlasUser.
     *
     * @param userToFind       A skeleton of the user you want.
     * @param knownAttributeKeys The set of well-known keys that is available in the store
     *                        and that you want to query for.
     * @return An AtlasUserResult containing a user or an error, in case the crowd user could not be found or something else went wrong.
     * */
    @Nonnull
    default AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference userToFind, @Nullable Collection<String> knownAttributeKeys) {
        // Passes no attribute index, so every read through this overload goes to the
        // three-argument form with a null index.
        return readFirstUniqueUser(userToFind, null, knownAttributeKeys);
    }

    /**
     * Read a user with the given username and directoryID into an AtlasUser.
     *
     * @param userToFind       A skeleton of the user you want.
     * @return An AtlasUserResult containing a user or an error, in case the crowd user could not be found or something else went wrong.
     * */
    @Nonnull
    default AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference userToFind) {
        // Passes neither an index nor known keys, so both are null for the implementation.
        return readFirstUniqueUser(userToFind, null, null);
    }

    /**
     * Read a user with the given username and directoryID into an AtlasUser.
     *
     * @param userToFind A skeleton of the user you want.
     * @param attributeIndex     The index to use for attribute lookup of the user. Can be null.
     * @param knownAttributeKeys The set of well-known keys that is available in the store
     *                           and that you want to query for.
     * @return An AtlasUserResult containing a user or an error, in case the crowd user could not be found or something else went wrong.
     * */
    @Nonnull
    AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference userToFind, @Nullable AttributeIndex attributeIndex, @Nullable Collection<String> knownAttributeKeys);


    /* ************************** update operations ************************** */

    /**
     * Saves an existing AtlasUser object in the database replacing the old one.
     *
     * @param userToUpdate       The user object you want to save.
     * @param lastKnownTimestamp Last known state of the user in Crowd.
     * @param attributeIndex     index of all users used for attribute lookup.
     * @param knownAttributeKeys The well-known attribute keys.
     * @param simulate If true, then this call will have no effect on the database.
     * @return An AtlasUserResult describing the update performed on the user.
     * */
    @Nonnull
    default AtlasUserResult update(@Nonnull AtlasUser userToUpdate, long lastKnownTimestamp, @Nullable AttributeIndex attributeIndex, @Nullable Collection<String> knownAttributeKeys, boolean simulate) {
        // Builds the result at once. Use updateAndReturnBuilder to change it before building.
        return updateAndReturnBuilder(userToUpdate, lastKnownTimestamp, attributeIndex, knownAttributeKeys,simulate).build();
    }

    /**
     * Saves an existing AtlasUser object in the database replacing the old one.
     *
     * @param userToUpdate       The user object you want to save.
     * @param lastKnownTimestamp Last known state of the user in Crowd.
     * @param attributeIndex     index of all users used for attribute lookup.
     * @param knownAttributeKeys The well-known attribute keys.
     * @param simulate If true, then this call will have no effect on the database.
     * @return A builder with all the necessary information + the update performed on the user.
     * @see AtlasUserResult
     * */
    @Nonnull
    AtlasUserResultBuilder updateAndReturnBuilder(@Nonnull AtlasUser userToUpdate, long lastKnownTimestamp, @Nullable AttributeIndex attributeIndex, @Nullable Collection<String> knownAttributeKeys, boolean simulate);

    /**
     * See {@link #updateAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult update(@Nonnull AtlasUser userToUpdate, long lastKnownTimestamp, @Nullable Collection<String> knownAttributeKeys, boolean simulate){
        // Passes a null index, so no prebuilt lookup is supplied.
        return update(userToUpdate, lastKnownTimestamp, null, knownAttributeKeys, simulate);
    }

    /**
     * See {@link #updateAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult update(@Nonnull AtlasUser userToUpdate, @Nullable Collection<String> knownAttributeKeys, boolean simulate){
        // The current time stands in for the last known timestamp, so the call has no earlier read
        // state to compare against.
        return update(userToUpdate, System.currentTimeMillis(), null, knownAttributeKeys, simulate);
    }

    /**
     * See {@link #updateAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult update(@Nonnull AtlasUser userToUpdate, @Nullable Collection<String> knownAttributeKeys){
        // Defaults to a real write, not a simulation.
        return update(userToUpdate, knownAttributeKeys, false);
    }

    /**
     * See {@link #updateAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult update(@Nonnull AtlasUser userToUpdate, boolean simulate){
        // Uses the current time as the timestamp and passes neither an index nor known keys.
        return update(userToUpdate, System.currentTimeMillis(), null, null, simulate);
    }

    /**
     * See {@link #updateAndReturnBuilder(AtlasUser, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult update(@Nonnull AtlasUser userToUpdate){
        // Performs a real update with all the defaults from the overload above.
        return update(userToUpdate, false);
    }


    /* ************************** delete operations ************************** */

    /**
     * Deletes an AtlasUser and their links.
     *
     * @param userToDelete   The user you want to delete
     * @param attributeIndex     index of all users used for attribute lookup.
     * @param knownAttributeKeys A specific list of attribute keys to delete.
     * @param simulate If true, then this call will have no effect on the database.
     * @return An AtlasUserResult describing the deletion.
     * */
    @Nonnull
    AtlasUserResult delete(@Nonnull AtlasUserReference userToDelete, @Nullable AttributeIndex attributeIndex, @Nullable Collection<String> knownAttributeKeys, boolean simulate);

    /**
     * See {@link #delete(AtlasUserReference, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult delete(@Nonnull AtlasUserReference userToDelete, boolean simulate){
        // Passes no index and no key list, so those choices are left to the implementation.
        return delete(userToDelete, null, null, simulate);
    }

    /**
     * See {@link #delete(AtlasUserReference, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult delete(@Nonnull AtlasUserReference userToDelete){
        // Defaults to a real delete, not a simulation.
        return delete(userToDelete, false);
    }


    /* ************************** Create-or-update operations ************************** */



    /**
     * See {@link #createOrUpdateAndReturnBuilder(AtlasUser, CopyBehaviour, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult createOrUpdate(@Nonnull AtlasUser userToCreateOrUpdate, CopyBehaviour copyBehaviour, long lastKnownTimestamp, @Nullable AttributeIndex attributeIndex, @Nullable Collection<String> knownKeys, boolean simulate){
        // All createOrUpdate overloads reach createOrUpdateAndReturnBuilder, and copyBehaviour is
        // passed through unchanged.
        return createOrUpdateAndReturnBuilder(userToCreateOrUpdate, copyBehaviour, lastKnownTimestamp, attributeIndex, knownKeys, simulate).build();
    }

    /**
     * See {@link #createOrUpdateAndReturnBuilder(AtlasUser, CopyBehaviour, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult createOrUpdate(@Nonnull AtlasUser userToCreateOrUpdate, CopyBehaviour copyBehaviour, long lastKnownTimestamp, @Nullable AttributeIndex attributeIndex, boolean simulate){
        // Passes no known keys. How MOVE behaves with a null key list is left to the
        // implementation.
        return createOrUpdateAndReturnBuilder(userToCreateOrUpdate, copyBehaviour, lastKnownTimestamp, attributeIndex, null, simulate).build();
    }

    /**
     * See {@link #createOrUpdateAndReturnBuilder(AtlasUser, CopyBehaviour, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult createOrUpdate(@Nonnull AtlasUser userToCreateOrUpdate, CopyBehaviour copyBehaviour, long lastKnownTimestamp, @Nullable AttributeIndex attributeIndex){
        // Defaults to a real write, with no known keys.
        return createOrUpdateAndReturnBuilder(userToCreateOrUpdate, copyBehaviour, lastKnownTimestamp, attributeIndex, null, false).build();
    }

    /**
     * See {@link #createOrUpdate(AtlasUser, CopyBehaviour, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    AtlasUserResultBuilder createOrUpdateAndReturnBuilder(@Nonnull AtlasUser userToCreateOrUpdate, CopyBehaviour copyBehaviour, long lastKnownTimestamp, @Nullable AttributeIndex attributeIndex, @Nullable Collection<String> knownKeys, boolean simulate);

    /**
     * See {@link #createOrUpdate(AtlasUser, CopyBehaviour, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult createOrUpdate(@Nonnull AtlasUser userToCreateOrUpdate, CopyBehaviour copyBehaviour, long lastKnownTimestamp, @Nullable Collection<String> knownKeys, boolean simulate){
        // Passes a null index, so no prebuilt lookup is supplied.
        return createOrUpdate(userToCreateOrUpdate, copyBehaviour, lastKnownTimestamp, null, knownKeys, simulate);
    }

    /**
     * See {@link #createOrUpdate(AtlasUser, CopyBehaviour, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult createOrUpdate(@Nonnull AtlasUser userToCreateOrUpdate, CopyBehaviour copyBehaviour, @Nullable Collection<String> knownKeys, boolean simulate){
        // The current time stands in for the last known timestamp, so the call has no earlier read
        // state to compare against.
        return createOrUpdate(userToCreateOrUpdate, copyBehaviour, System.currentTimeMillis(), null, knownKeys, simulate);
    }

    /**
     * See {@link #createOrUpdate(AtlasUser, CopyBehaviour, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult createOrUpdate(@Nonnull AtlasUser userToCreateOrUpdate, CopyBehaviour copyBehaviour, @Nullable Collection<String> knownKeys){
        // Defaults to a real write, not a simulation.
        return createOrUpdate(userToCreateOrUpdate, copyBehaviour, knownKeys, false);
    }

    /**
     * See {@link #createOrUpdate(AtlasUser, CopyBehaviour, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult createOrUpdate(@Nonnull AtlasUser userToCreateOrUpdate, CopyBehaviour copyBehaviour){
        // Defaults to a real write, with no known keys.
        return createOrUpdate(userToCreateOrUpdate, copyBehaviour, false);
    }

    /**
     * See {@link #createOrUpdate(AtlasUser, CopyBehaviour, long, AttributeIndex, Collection, boolean)}
     * */
    @Nonnull
    default AtlasUserResult createOrUpdate(@Nonnull AtlasUser userToCreateOrUpdate, CopyBehaviour copyBehaviour, boolean simulate){
        // Uses the current time, no index and no known keys. Only the simulate flag comes from the
        // caller.
        return createOrUpdate(userToCreateOrUpdate, copyBehaviour, System.currentTimeMillis(), null, null, simulate);
    }


    /* ************************** build index ************************** */

    /**
     * Method to build an attribute-index of all users in a given applicationId.
     *
     * @param applicationId The id of the directory you want to search in for attributes.
     * @param key      The key from which to get the attribute value from.
     * @param statusObject Object to keep track of what errors happened with an AtlasUserStatusObject that will be or was
     *                     returned to the user
     * @return An index with references to AtlasUsers, or null.
     * @throws AttributeNotSearchableException If you try to lookup an attribute that is not searchable
     * @throws AttributeNotUniqueException If the attribute values are not unique
     * @throws AtlasUserOperationFailedException If the operation fails
     * */
    @Nullable
    AttributeIndex buildIndex(long applicationId, @Nonnull String key, @Nonnull AtlasUserStatusObject statusObject) throws AttributeNotSearchableException, AttributeNotUniqueException, AtlasUserOperationFailedException;


    /* ************************** apply to all ************************** */

    /**
     * @param applicationId The application id to apply the given function to all users of.
     * @param functionToApply The function to apply all the users in the given application. See {@link AtlasUserFunction} to store state.
     * @param statusObject    See {@link AtlasUserStatusObject}.
     * @param knownKeys    The keys of attributes to return.
     * @param simulate Whether to simulate (aka not call the applyMethod) or not.
     * @throws AtlasUserOperationFailedException If the operation fails
     * @throws DirectoryNotFoundException If the directory could not be found
     * */
    void applyToAll(
            long applicationId,
            @Nonnull AtlasUserFunction functionToApply,
            @Nonnull AtlasUserStatusObject statusObject,
            @Nullable Collection<String> knownKeys,
            boolean simulate
    ) throws AtlasUserOperationFailedException, DirectoryNotFoundException;

    /**
     * Applies the function to all users in the application.
     *
     * @throws AtlasUserOperationFailedException If the operation fails
     * */
    default void applyToAll(
            long applicationId,
            @Nonnull AtlasUserFunction functionToApply,
            @Nonnull AtlasUserStatusObject statusObject,
            @Nullable Collection<String> knownKeys
    ) throws AtlasUserOperationFailedException, DirectoryNotFoundException {
        // Defaults to a real run, not a simulation.
        applyToAll(applicationId, functionToApply, statusObject, knownKeys, false);
    }

    /**
     * Applies the function to all users in the application.
     *
     * @throws AtlasUserOperationFailedException If the operation fails
     * */
    default void applyToAll(
        long applicationId,
        @Nonnull AtlasUserFunction functionToApply,
        @Nonnull AtlasUserStatusObject statusObject,
        boolean simulate
    ) throws AtlasUserOperationFailedException, DirectoryNotFoundException {
        // Passes null known keys, so the implementation decides which attributes are loaded.
        applyToAll(applicationId, functionToApply, statusObject, null, simulate);
    }

    /**
     * Applies the function to all users in the application.
     *
     * @throws AtlasUserOperationFailedException If the operation fails
     * */
    default void applyToAll(
            long applicationId,
            @Nonnull AtlasUserFunction functionToApply,
            @Nonnull AtlasUserStatusObject statusObject
    ) throws AtlasUserOperationFailedException, DirectoryNotFoundException {
        // Defaults to a real run with no known keys.
        applyToAll(applicationId, functionToApply, statusObject, false);
    }

    /**
     * Applies the function to all users in the application.
     *
     * @param applicationId The application id to apply the given function to all users of.
     * @param functionToApply    The function to apply all the users in the given application. See {@link AtlasUserFunction} to store state.
     * @param statusObject   See {@link AtlasUserStatusObject}.
     * @param batchSize    The number of users to process per batch.
     * @param knownKeys    The keys of attributes to return.
     * @param simulate Whether to simulate (aka not call the applyMethod) or not.
     * @throws AtlasUserOperationFailedException If the operation fails
     * */
    void applyToAll(
            long applicationId,
            @Nonnull AtlasUserFunction functionToApply,
            @Nonnull AtlasUserStatusObject statusObject,
            int batchSize,
            @Nullable Collection<String> knownKeys,
            boolean simulate
    ) throws AtlasUserOperationFailedException, DirectoryNotFoundException;

    /**
     * Applies the function to all users in the application.
     *
     * @param applicationId The application id to apply the given function to all users of.
     * @param functionToApply    The function to apply all the users in the given application. See {@link AtlasUserFunction} to store state.
     * @param statusObject   See {@link AtlasUserStatusObject}.
     * @param batchSize    The number of users to process per batch.
     * @param knownKeys    The keys of attributes to return.
     * @throws AtlasUserOperationFailedException If the operation fails
     * */
    default void applyToAll(
            long applicationId,
            @Nonnull AtlasUserFunction functionToApply,
            @Nonnull AtlasUserStatusObject statusObject,
            int batchSize,
            @Nullable Collection<String> knownKeys
    ) throws AtlasUserOperationFailedException, DirectoryNotFoundException {
        // Defaults to a real run. The batch size is handed on unchanged.
        applyToAll(applicationId, functionToApply, statusObject, batchSize, knownKeys, false);
    }


    /* ************************** search ************************** */

    /**
     * Searches for users with the given search filters.
     *
     * @param searchFilter The search query.
     * @param sortBy The sort order of the results.
     * @param cancelHandle Handle to cancel the search.
     * @return A result object with either the found users or an error.
     * */
    @Nonnull
    UserSearchResult search(@Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy, CancelHandle cancelHandle) throws InvalidSearchFilterException, AtlasUserOperationFailedException, DirectoryNotFoundException;



    /* ************************** Updates on attributes directly ************************** */

    void updateCrowdAttributes(long applicationId, @Nonnull String username, @Nonnull Map<String, Set<String>> attributes) throws AtlasUserOperationFailedException;

    /**
     * Unlike the overload above, this one takes no applicationId, so the implementation decides
     * which directory the user is looked up in.
     */
    void updateCrowdAttributes(@Nonnull String username, @Nonnull Map<String, Set<String>> attributes) throws AtlasUserOperationFailedException;


    /**
     * Updates a crowd attribute of a user.
     *
     * @param applicationId           The applicationId ("directory") to search in.
     * @param username                The user whose attributes to update.
     * @param keyOfCrowdAttribute     The key of the crowd attribute to search for.
     * @param valToSearchFor          The value the crowd attribute should have.
     * @param attributeNameToInsert   The attribute name to insert.
     * @param attributeValueToInsert  The attribute value to insert.
     * @throws AtlasUserOperationFailedException If the operation fails
     * */
    void updateCrowdAttributes(long applicationId, @Nonnull String username, @Nonnull String keyOfCrowdAttribute,
                               @Nullable String valToSearchFor, @Nonnull String attributeNameToInsert,
                               @Nullable String attributeValueToInsert) throws AtlasUserOperationFailedException;

    /**
     * Takes no applicationId, so the implementation decides which directory the user is looked up
     * in.
     */
    void updateCrowdAttributes(@Nonnull String username, @Nonnull String keyOfCrowdAttribute,
                               @Nullable String valToSearchFor,
                               @Nonnull String attributeNameToInsert,
                               @Nullable String attributeValueToInsert) throws AtlasUserOperationFailedException;


    /********************* crowd attributes *********************/

    void updateCrowdAttribute(long applicationId, @Nonnull String username, @Nonnull String attributeName,
                              @Nullable String attributeValue) throws AtlasUserOperationFailedException;

    /**
     * Takes no applicationId, so the implementation decides which directory the user is looked up
     * in.
     */
    void updateCrowdAttribute(@Nonnull String username, @Nonnull String attributeName,
                              @Nullable String attributeValue) throws AtlasUserOperationFailedException;

    /**
     * Returns the set of all well-known user attribute keys
     * Returns a set of keys of all well-known attributes
     * Can be used to compare intersection and complement operations
     *
     * @return set of values with well-known attribute keys
     */
    Collection<String> getKeys();

    /**
     * Returns the application keys that are available.
     */
    Set<String> getAvailableApplicationKeys();

    /**
     * Returns the group names that give access to the given application key.
     */
    Set<String> getGroupsForApplicationAccess(String applicationKey);

    /**
     * Returns the number of Confluence user licenses still available.
     */
    int getAvailableConfluenceUserLicenses();

    int getAvailableBitbucketUserLicenses();

    int getAvailableJiraCoreUserLicenses();

    int getAvailableJiraSoftwareUserLicenses();

    int getAvailableJSMUserLicenses();


}
