package de.priritor.atlasuser.impl.group;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.SetUtil;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Class that knows how to create a group in crowd via the api and to store all attributes
 *
 */
@SuppressWarnings("WeakerAccess")
@Component
public class CrowdApiAtlasGroupCreator {
    private final DirectoryManager directoryManager;

    /**
     * A set containing the attribute keys whose values are the tags to create a group with
     */
    private static final Set<String> TAGS_TO_CREATE_GROUPS_WITH = SetUtil.of("ATTR_CREATE_GROUPS_WITH_TAGS");

    /**
     * Constructor
     *
     * @param directoryManager the {@link DirectoryManager} to use
     */
    @Inject
    public CrowdApiAtlasGroupCreator(@ComponentImport DirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    /**
     * Check if the group exists or not
     *
     * @param reference group reference to check
     * @return true if the group exists, false otherwise
     * @throws OperationFailedException if the internal directoryManager fails somehow
     */
    private boolean groupExists(AtlasGroupReference reference) throws OperationFailedException {
        try {
            directoryManager.findGroupWithAttributesByName(reference.getDirectoryId(), reference.getGroupName());
            return true;

        } catch (GroupNotFoundException | DirectoryNotFoundException e) {
            // A missing directory is reported as "group does not exist" here, so create goes on
            // and addGroup is the call that fails for it.
            return false;
        }
    }

    /**
     * Creates a group in crowd with the given attributes
     *
     * @param atlasGroup the group to create
     * @return an {@link AtlasGroupResult}
     */
    @Nonnull
    public AtlasGroupResult create(@Nonnull AtlasGroup atlasGroup) {
        AtlasGroupResultBuilder resultBuilder = AtlasGroupResult.builder(atlasGroup.getReference()).inputGroup(atlasGroup);

        try {
            // The check and the later addGroup are separate calls, so a group created in between
            // is not caught here and surfaces as an exception from addGroup instead.
            boolean groupExists = groupExists(atlasGroup.getReference());

            if (groupExists) {
                // Returns before anything is written, so an existing group is never touched by
                // create; its attributes are left as they are.
                return resultBuilder.errorType(AtlasGroupResult.ErrorType.NOT_UNIQUE).errorString(atlasGroup.getReference() + " already exists").build();
            }

            // get the crowd group template from the AtlasGroup
            GroupTemplate groupTemplate = new GroupTemplate(atlasGroup.getGroupName(), atlasGroup.getReference().getDirectoryId());

            // add it to the directory
            Group createdGroup = directoryManager.addGroup(atlasGroup.getReference().getDirectoryId(), groupTemplate);

            // and update all the attributes
            GroupWithAttributes groupWithAttributes = directoryManager.findGroupWithAttributesByName(createdGroup.getDirectoryId(), createdGroup.getName());
            // The group is read back with attributes before updating, because
            // updateCrowdAttributes diffs against the keys Crowd already holds for it.
            resultBuilder = updateCrowdAttributes(groupWithAttributes, atlasGroup, getTagsToCreateGroupsWith(atlasGroup), resultBuilder);

            // Read again after the attribute writes so the resulting group reflects what Crowd
            // actually stored, not the input.
            groupWithAttributes = directoryManager.findGroupWithAttributesByName(createdGroup.getDirectoryId(), createdGroup.getName());
            resultBuilder.resultingGroup(CrowdApiAtlasGroupAdapter.buildAtlasGroup(groupWithAttributes));
            // Set after updateCrowdAttributes, so it overrides any UPDATED that call set; if that
            // call recorded an error, the result still carries that error alongside ADDED.
            resultBuilder.operation(AtlasGroupResult.Operation.ADDED);

        } catch (InvalidGroupException | DirectoryPermissionException | DirectoryNotFoundException | OperationFailedException | GroupNotFoundException e) {
            // Only the checked Crowd exceptions are caught; runtime exceptions propagate to the
            // caller instead of becoming a result.
            resultBuilder.errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED).exceptionInfo(ExceptionInfo.from(e));
        }

        return resultBuilder.build();
    }

    /**
     * Will update the given Crowd Group's attributes with the ones defined in {@code atlasGroup} and possibly do multiple
     * operations because of that
     *
     * @param group              the group to update the attributes for
     * @param atlasGroup         containing the attributes
     * @param createNonExistingWithTheseTags tags that are stored as attributes with the value "true"
     * @param resultBuilder      the AtlasGroupResultBuilder to add possible results or error types to
     * @return the resultBuilder with all possible modifications added to it
     */
    @Nonnull
    AtlasGroupResultBuilder updateCrowdAttributes(@Nonnull GroupWithAttributes group, @Nonnull AtlasGroup atlasGroup, @Nonnull Set<String> createNonExistingWithTheseTags, @Nonnull AtlasGroupResultBuilder resultBuilder) {
        // Keys are split into remove (stored in Crowd, empty in the input), add (not yet stored,
        // non-empty) and update (stored, non-empty, different values). Keys filtered out as
        // special or application-specific are never removed, added or updated.
        try {
            // gather all attributes we want to set
            Set<String> attributeNames = atlasGroup.getAttributeKeys().stream()
                    .filter(key -> ! CrowdApiAtlasGroupAdapter.SPECIAL_ATTRIBUTES.contains(key))          // remove the special attributes
                    .filter(key -> AtlasUserKeys.APPLICATION_PREFIXES.stream().noneMatch(key::startsWith)) // remove all application-specific data
                    .collect(Collectors.toSet());

            // first of all, check for current group attributes and compile what to remove, add and update
            Set<String> crowdUserKeys = group.getKeys();

            // we do not want to remove any of the internal Crowd tags starting with ATTR_ or any application-specific tags
            // remove all attributes that are in AtlasUser attributes and are empty
            Set<String> keysToRemove = crowdUserKeys.stream().filter(key -> attributeNames.contains(key) && atlasGroup.getAttributeValues(key).isEmpty()).collect(Collectors.toSet());

            // compile set of keys we want to add
            Set<String> keysToAdd = attributeNames.stream()
                    .filter(key -> ! atlasGroup.getAttributeValues(key).isEmpty()) // we are only interested in keys where there are values
                    .filter(key -> ! crowdUserKeys.contains(key)) // existing keys are handled as updates
                    .collect(Collectors.toSet());

            // add necessary attributes
            Map<String, Set<String>> attributesToAdd = new HashMap<>();
            // Tags are put after the input attributes, so a tag with the same name as an attribute
            // wins and is stored with the single value "true".
            keysToAdd.forEach(key -> attributesToAdd.put(key, atlasGroup.getAttributeValues(key)));
            // Tags always go into the add call, even when Crowd already holds them; an empty tag
            // set adds nothing.
            createNonExistingWithTheseTags.forEach(tag -> attributesToAdd.put(tag, Collections.singleton("true")));

            // compile set of keys we want to update
            Set<String> keysToUpdate = attributeNames.stream()
                    .filter(key -> ! atlasGroup.getAttributeValues(key).isEmpty()) // we are only interested in keys where there are values
                    .filter(key -> crowdUserKeys.contains(key)) // we only want to update attributes already stored in Crowd
                    .filter(key -> ! CollectionUtil.containsSame(atlasGroup.getAttributeValues(key), group.getValues(key))) // we only want to update the existing attributes when they are different from the ones we already have
                    .collect(Collectors.toSet());

            // Stays false when every set is empty, so the operation on the builder is left as it
            // was when nothing was written.
            boolean updated = false;

            // remove attributes
            for (String key : keysToRemove) {
                // One directory call per removed key; a failure part way leaves earlier removals
                // in place and skips the add and update steps.
                directoryManager.removeGroupAttributes(group.getDirectoryId(), group.getName(), key);
                updated = true;
            }

            // add attributes
            if (! attributesToAdd.isEmpty()) {
                // Adds and updates both use storeGroupAttributes but in separate calls, so a
                // failed update still leaves the added keys stored.
                directoryManager.storeGroupAttributes(group.getDirectoryId(), group.getName(), attributesToAdd);
                updated = true;
            }

            Map<String, Set<String>> attributesToUpdate = new HashMap<>();

            // update attributes
            keysToUpdate.forEach(key -> attributesToUpdate.put(key, atlasGroup.getAttributeValues(key)));
            if (! attributesToUpdate.isEmpty()) {
                directoryManager.storeGroupAttributes(group.getDirectoryId(), group.getName(), attributesToUpdate);
                updated = true;
            }

            // this will be modifying if the previous operation was not adding
            if (updated) {
                // ADDED is kept when already set so a fresh group is not reported as merely
                // updated.
                resultBuilder.operation(resultBuilder.getOperation() == AtlasGroupResult.Operation.ADDED ? AtlasGroupResult.Operation.ADDED : AtlasGroupResult.Operation.UPDATED);
            }

        } catch (DirectoryPermissionException | OperationFailedException | DirectoryNotFoundException | GroupNotFoundException e) {
            // The builder is returned with the error, and the operation stays as set by any
            // earlier successful step.
            return resultBuilder
                    .errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED)
                    .exceptionInfo(ExceptionInfo.from(e))
                    .errorString("Updating attributes for group " + group.getName() + " in directory " + group.getDirectoryId() + " failed");

        }

        return resultBuilder;
    }

    /**
     * Gather all tags to create the group with from {@code atlasGroup}
     *
     * @param atlasGroup the group to be processed
     * @return set of tags
     */
    @Nonnull
    private static Set<String> getTagsToCreateGroupsWith(@Nonnull AtlasGroup atlasGroup) {
        // Collects the values of the tag attribute keys, not the keys; e.g.
        // ATTR_CREATE_GROUPS_WITH_TAGS = {a, b} yields {a, b}. No such key yields an empty set.
        return atlasGroup.getAttributes().entrySet().stream()
                .filter(entry -> TAGS_TO_CREATE_GROUPS_WITH.contains(entry.getKey()))
                .flatMap(entry -> entry.getValue().stream())
                .collect(Collectors.toSet());
    }
}
