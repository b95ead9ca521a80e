package de.priritor.atlasuser.api.group;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.UserSearchResult;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Set;

/**
 * Interface to manage/modify/change/delete/read/whatever groups and their memberships.
 *
 * @see de.priritor.atlasuser.api.user.AtlasUserAdapter
 * @see AtlasGroup
 * @see AtlasGroupResult
 * */
public interface AtlasGroupAdapter {

  /**
   * Reads a Crowd group.
   *
   * @param ref A reference to the group.
   * @return An AtlasGroupResult containing either the found group as an {@link AtlasGroup} object, or an error.
   * */
  @Nonnull
  AtlasGroupResult read(@Nonnull AtlasGroupReference ref);

  /**
   * Creates a Crowd group from the AtlasGroup object.
   *
   * @param group An AtlasGroup object to create.
   * @return An AtlasGroupResult containing either the created group as an AtlasGroup object, or an error.
   * */
  @Nonnull
  AtlasGroupResult create(@Nonnull AtlasGroup group);

  /**
   * Updates a Crowd group.
   *
   * @param group An AtlasGroup object to update.
   * @return An AtlasGroupResult containing either the updated group as an AtlasGroup object, or an error.
   * */
  @Nonnull
  AtlasGroupResult update(@Nonnull AtlasGroup group);

  /**
   * Creates or updates a Crowd group, see
   * {@link #create(AtlasGroup)} and
   * {@link #update(AtlasGroup)}.
   *
   * @param group An AtlasGroup object to create or update.
   * @return An AtlasGroupResult containing either the created/updated group as an AtlasGroup object, or an error.
   * */
  @Nonnull
  AtlasGroupResult createOrUpdate(@Nonnull AtlasGroup group);

  /**
   * Deletes a crowd group.
   *
   * @param ref The group to delete.
   * @return An AtlasGroupResult containing either no group but a success message, or an error.
   * */
  @Nonnull
  AtlasGroupResult delete(@Nonnull AtlasGroupReference ref);

  /**
   * Searches for groups with the given search filters. The restrictions can consist of multiple ands, ors and so on.
   *
   * @param startIndex        The index of the first group to return (aka, skip all results up to this one).
   * @param maxResults        How many groups to return.
   * @param directoryId       The directory to search in.
   * @param restriction       The search filters.
   * @param attributesToReturn The attribute keys to return for the found groups.
   * @param knownAttributeKeys The well-known attribute keys.
   * @return A result object with either the found groups or an error.
   * */
  @Nonnull
  GroupSearchResult search(
          final int startIndex,
          final int maxResults,
          long directoryId,
          @Nullable final SearchRestriction restriction,
          @Nullable final Set<String> attributesToReturn,
          @Nullable final Set<String> knownAttributeKeys
  ) throws AtlasUserOperationFailedException;



  /**
   * Gets all the direct members of a group.
   *
   * @param groupReference A reference to the group to get the members for.
   * @return All the (direct) members of the group.
   * */
  @Nonnull
  UserSearchResult getDirectMemberships(@Nonnull AtlasGroupReference groupReference) throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException;

  /**
   * Whether or not a user is a member of a group.
   *
   * @param user The user to check for.
   * @param groupName The group to check for.
   * @return True if the user is a member of the group, or false otherwise.
   * */
  boolean isUserInGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference groupName);

  /**
   * Add the given user to the given group.
   *
   * @param user The user to add to the group.
   * @param group The group that the user should become a member of.
   * @return An AtlasGroupResult describing the outcome of the operation.
   * */
  @Nonnull
  AtlasGroupResult addUserToGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group);

  /**
   * Remove the given user from the given group.
   *
   * @param user The user to remove from the group.
   * @param group The group that the user should be removed from.
   * @return An AtlasGroupResult describing the outcome of the operation.
   * */
  @Nonnull
  AtlasGroupResult removeUserFromGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group);



  /************* Nested group management *************/

  /**
   * Add the given group to the given group.
   *
   * @param child The group that should be added to the parent.
   * @param parent The group that is the parent of the child.
   * @return An AtlasGroupResult describing the outcome of the operation.
   * */
  @Nonnull
  AtlasGroupResult addGroupToGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent);

  /**
   * Remove the given group from the given group.
   *
   * @param child The group to remove from the parent. Child group.
   * @param parent The parent group of the child.
   * @return An AtlasGroupResult describing the outcome of the operation.
   * */
  @Nonnull
  AtlasGroupResult removeGroupFromGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent);

  /**
   * @param group The group to get the subgroups of.
   *
   * @return All the subgroups of the given group.
   * */
  @Nonnull
  GroupSearchResult getSubGroupsOf(@Nonnull AtlasGroupReference group) throws AtlasUserOperationFailedException;

  /**
   * Checks whether the group exists in Crowd.
   *
   * @param groupReference A reference to the desired group, carrying at least the groupName and the directoryId.
   * @return true if the group exists. False otherwise.
   * */
  boolean groupExists(AtlasGroupReference groupReference) throws AtlasUserOperationFailedException;


}
