/*
 * Checks a rename in two passes. positionOfUser finds where the user's own directory sits in the
 * order returned by DirectoryAdapter. validateForRenaming then uses holdsUser to ask
 * DirectoryManager whether each later directory already has the target name, and it throws one
 * exception that lists every hit. Neither the user's own directory nor those before it are
 * searched for the new name.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.UserPresentInALowerDirectoryException;
import de.priritor.atlasuser.api.user.AtlasUser;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refuses renames to a name that a user of a directory further down the search order already has:
 * the host maps user keys by name, and the rename would tie the lower user's key to the renamed one.
 */
public abstract class UserRenamingBreaksMappingValidator extends DefaultAtlasUserValidator {

    private static final Logger logger = LoggerFactory.getLogger(UserRenamingBreaksMappingValidator.class);

    private final DirectoryAdapter directoryAdapter;
    private final DirectoryManager directoryManager;

    protected UserRenamingBreaksMappingValidator(DirectoryAdapter directoryAdapter, DirectoryManager directoryManager) {
        this.directoryAdapter = directoryAdapter;
        this.directoryManager = directoryManager;
    }

    /**
     * The new name is "ATTR_NEW_NAME", else "ATTR_NAME". The user's directory is that of its
     * reference, or for -1 the first directory holding a user with the current name.
     */
    @Override
    public void validateForRenaming(@Nonnull AtlasUser atlasUser) throws AtlasUserValidationFailedException {
        final String newName = atlasUser.get("ATTR_NEW_NAME").orElse(atlasUser.get("ATTR_NAME").orElse(null));
        if (newName == null) {
            return;
        }
        final List<AtlasUserDirectory> directories = directoryAdapter.getDirectories();
        final int position = positionOfUser(atlasUser, directories);
        // A result of -1 means no directory matched, so the rename passes unchecked. This happens
        // when the reference id is not in the list, or when the reference is negative and there is
        // no current name.
        if (position < 0) {
            return;
        }

        final List<String> found = new ArrayList<>();
        // Only directories after the user's position are probed. With directories [A, B, C] and
        // the user in A, B and C are checked; a user in C checks none.
        for (AtlasUserDirectory directory : directories.subList(position + 1, directories.size())) {
            if (holdsUser(directory.getId(), newName)) {
                // Each hit is recorded as id:name, and the hits are joined with commas, so every
                // conflicting directory is reported at once.
                found.add(directory.getId() + ":" + directory.getName());
            }
        }
        if (!found.isEmpty()) {
            throw new UserPresentInALowerDirectoryException(atlasUser,
                    String.valueOf(directories.get(position).getId()), String.join(",", found));
        }
    }

    private int positionOfUser(@Nonnull AtlasUser atlasUser, @Nonnull List<AtlasUserDirectory> directories) {
        final long directoryId = atlasUser.getReference().getDirectoryId();
        final String currentName = atlasUser.get("ATTR_NAME").orElse(null);
        for (int i = 0; i < directories.size(); i++) {
            final long id = directories.get(i).getId();
            // A reference directory id of 0 or more selects by id alone. A negative id falls back
            // to the first directory where the current name resolves, and a null current name
            // matches nothing.
            if (directoryId >= 0 ? id == directoryId : currentName != null && holdsUser(id, currentName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A user counts as present if the lookup returns without throwing, and as absent if the user
     * or the directory is not found.
     */
    private boolean holdsUser(long directoryId, @Nonnull String username) {
        try {
            directoryManager.findUserByName(directoryId, username);
            return true;
        } catch (UserNotFoundException | DirectoryNotFoundException e) {
            return false;
        } catch (OperationFailedException e) {
            logger.warn("Looking up {} in directory {} failed: {}", username, directoryId, e.getMessage());
            // A failed lookup counts as present, so an unreachable lower directory blocks the
            // rename. During positionOfUser, such a failure can also select that directory.
            return true;
        }
    }
}
