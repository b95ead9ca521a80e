package de.priritor.atlasuser.api.directory;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;

import jakarta.annotation.Nonnull;

import java.util.List;

/**
 * This interface encapsulates all the necessary functionality to read and write to the directories.
 */
public interface DirectoryAdapter {

    /**
     * Never null, but the contract does not say what happens when no writable directory exists.
     */
    @Nonnull
    Long getFirstWritableDirectoryId();

    @Nonnull
    AtlasUserDirectory create(AtlasUserDirectory directory) throws DirectoryNameExistsAlreadyException;

    @Nonnull
    AtlasUserDirectory update(AtlasUserDirectory directory) throws DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException;

    void delete(long directoryId) throws InvalidOperationException, DirectoryNotFoundException, AtlasUserOperationFailedException;

    @Nonnull
    List<AtlasUserDirectory> getDirectories();

    /**
     * Takes an ID and returns one directory. The overload that takes a name returns a list,
     * because more than one directory may share a name.
     */
    AtlasUserDirectory get(long directoryId);

    List<AtlasUserDirectory> get(String name);

    boolean exists(@Nonnull String name);

    @Nonnull
    List<AtlasUserDirectory> getAtlasUserDirectories();

    @Nonnull
    List<AtlasUserDirectory> getWritableDirectories();

    boolean exists(long directoryId);

    /**
     * @param directoryId
     * @return true if the directory is considered/called a plugin integration
     */
    boolean isApplicable(long directoryId);

    boolean isWritable(long directoryId);

    boolean isActive(long directoryId);

    /**
     * Sets the directory's index in the search order. getPosition reads the same index back.
     */
    void setPosition(long directoryId, int directoryIndex);

    int getPosition(long directoryId);

    /**
     * @return The lowest directory ID the Plugin Framework supports somehow. The plugin will not need to care about IDs that are lower then this
     */
    long getLowestDirectoryId();

    boolean isAtlasUser(long directoryId);

    boolean isUseNestedGroups(long directoryId);

}
