/*
 * Turns the host's Crowd groups into AtlasGroup values. read and groupExists look a group up by
 * directory ID and name through DirectoryManager, while create is passed straight to
 * CrowdApiAtlasGroupCreator. buildAtlasGroup is the shared mapping; it is public and static and
 * needs no adapter instance. Crowd's checked exceptions end up as error types on an
 * AtlasGroupResult in read, and as a boolean or an AtlasUserOperationFailedException in
 * groupExists.
 */
package de.priritor.atlasuser.impl.group;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.group.GroupSearchResult;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.UserSearchResult;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads and creates the host's groups through Crowd's DirectoryManager; creation is handed to
 * {@link CrowdApiAtlasGroupCreator}. The plugin changes groups only through the product's own group
 * services, so the other operations are not offered.
 */
@Named
public class CrowdApiAtlasGroupAdapter implements AtlasGroupAdapter {

    /**
     * Keys computed from the Crowd group or steering the creation; never stored as group attributes.
     */
    public static final Set<String> SPECIAL_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "ATTR_GROUPNAME", "ATTR_DESCRIPTION", "ATTR_ACTIVE", "ATTR_CREATE_GROUPS_WITH_TAGS")));

    private final DirectoryManager directoryManager;
    private final CrowdApiAtlasGroupCreator groupCreator;

    @Inject
    public CrowdApiAtlasGroupAdapter(@ComponentImport DirectoryManager directoryManager, CrowdApiAtlasGroupCreator groupCreator) {
        this.directoryManager = directoryManager;
        this.groupCreator = groupCreator;
    }

    /**
     * @return The group with its name, description and active flag under the special keys and its
     * Crowd attributes under their own names.
     */
    @Nonnull
    public static AtlasGroup buildAtlasGroup(@Nonnull GroupWithAttributes group) {
        // The reference uses the Crowd name and directory, so reading with it again finds this
        // same group.
        final AtlasGroupBuilder builder = AtlasGroup.builder()
                .findBy(AtlasGroupReference.create(group.getName(), group.getDirectoryId()));
        for (String key : group.getKeys()) {
            final Set<String> values = group.getValues(key);
            // Stored attributes that share a special key are dropped, so they cannot hide the
            // values computed below. Keys whose value set is null are skipped.
            if (values != null && !SPECIAL_ATTRIBUTES.contains(key)) {
                builder.with(key, values);
            }
        }
        // Name and active flag always come from the Crowd group itself. The description key is set
        // only when the group has a description, so a group without one has no ATTR_DESCRIPTION at
        // all.
        builder.groupName(group.getName()).with("ATTR_ACTIVE", group.isActive());
        if (group.getDescription() != null) {
            builder.with("ATTR_DESCRIPTION", group.getDescription());
        }
        return builder.build();
    }

    @Nonnull
    @Override
    public AtlasGroupResult read(@Nonnull AtlasGroupReference ref) {
        // Created before the lookup, so every outcome, found or failed, carries the reference that
        // was asked for.
        final AtlasGroupResultBuilder resultBuilder = AtlasGroupResult.builder(ref);
        try {
            final AtlasGroup group = buildAtlasGroup(directoryManager.findGroupWithAttributesByName(ref.getDirectoryId(), ref.getGroupName()));
            // A read changes nothing, hence operation NONE and the same group as both the initial
            // and the resulting state.
            return resultBuilder.operation(AtlasGroupResult.Operation.NONE).initialGroup(group).resultingGroup(group).build();
        } catch (GroupNotFoundException e) {
            // A missing group or directory keeps only Crowd's message. An operation failure also
            // keeps the exception details, and exceptionInfo turns their message into the result
            // message.
            return resultBuilder.errorType(AtlasGroupResult.ErrorType.NOT_FOUND).errorString(e.getMessage()).build();
        } catch (DirectoryNotFoundException e) {
            return resultBuilder.errorType(AtlasGroupResult.ErrorType.DIRECTORY_NOT_FOUND).errorString(e.getMessage()).build();
        } catch (OperationFailedException e) {
            return resultBuilder.errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED).exceptionInfo(ExceptionInfo.from(e)).build();
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult create(@Nonnull AtlasGroup group) {
        return groupCreator.create(group);
    }

    @Override
    public boolean groupExists(AtlasGroupReference groupReference) throws AtlasUserOperationFailedException {
        try {
            // Only whether this call throws matters; the group it returns is discarded.
            directoryManager.findGroupWithAttributesByName(groupReference.getDirectoryId(), groupReference.getGroupName());
            return true;
        } catch (GroupNotFoundException | DirectoryNotFoundException e) {
            return false;
        } catch (OperationFailedException e) {
            throw new AtlasUserOperationFailedException("Looking up group " + groupReference + " failed", e);
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult update(@Nonnull AtlasGroup group) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public AtlasGroupResult createOrUpdate(@Nonnull AtlasGroup group) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public AtlasGroupResult delete(@Nonnull AtlasGroupReference ref) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public GroupSearchResult search(int startIndex, int maxResults, long directoryId, @Nullable SearchRestriction restriction,
                                    @Nullable Set<String> attributesToReturn, @Nullable Set<String> knownAttributeKeys) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public UserSearchResult getDirectMemberships(@Nonnull AtlasGroupReference groupReference) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Override
    public boolean isUserInGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference groupName) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public AtlasGroupResult addUserToGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public AtlasGroupResult removeUserFromGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public AtlasGroupResult addGroupToGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public AtlasGroupResult removeGroupFromGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public GroupSearchResult getSubGroupsOf(@Nonnull AtlasGroupReference group) {
        throw new UnsupportedOperationException("not used by the plugin");
    }
}
