/*
 * Maps the host's Crowd directories to AtlasUserDirectory values and answers questions about them
 * by ID or by name. Each query goes back to DirectoryManager, through findAllDirectories or
 * findDirectoryById, so nothing is cached and every call sees the current list in search order.
 * The per-ID checks share directoryIs, which first loads the directory through get(long) and then
 * tests one property of it.
 */
package de.priritor.atlasuser.impl.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Reads the host's user directories through Crowd's DirectoryManager. The order of the directories
 * is the host's search order. Directories are read, not changed: the plugin creates, updates,
 * deletes and moves none.
 */
@Named
public class CrowdApiDirectoryAdapter implements DirectoryAdapter {

    /**
     * Directory attribute marking a directory that a user-sync integration of this plugin family
     * manages.
     */
    static final String ATTRIBUTE_ATLAS_USER = "atlasuser.integration";

    /**
     * Crowd's directory attribute telling whether nested groups are used.
     */
    static final String ATTRIBUTE_USE_NESTED_GROUPS = "useNestedGroups";

    private final DirectoryManager directoryManager;

    @Inject
    public CrowdApiDirectoryAdapter(@ComponentImport DirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    /**
     * Writable means the directory allows UPDATE_USER. The plugin flag and the nested-group flag
     * are parsed from string attributes, so a missing value or anything other than "true" (case
     * aside) reads as false. Internal means Crowd's INTERNAL directory type.
     */
    private static AtlasUserDirectory toAtlasUserDirectory(@Nonnull Directory directory) {
        final Map<String, String> attributes = directory.getAttributes();
        return AtlasUserDirectory.builder()
                .id(directory.getId())
                .name(directory.getName())
                .description(directory.getDescription())
                .writable(directory.getAllowedOperations().contains(OperationType.UPDATE_USER))
                .atlasUser(Boolean.parseBoolean(attributes.get(ATTRIBUTE_ATLAS_USER)))
                .internal(directory.getType() == DirectoryType.INTERNAL)
                .active(directory.isActive())
                .useNestedGroups(Boolean.parseBoolean(attributes.get(ATTRIBUTE_USE_NESTED_GROUPS)))
                .attributes(attributes)
                .build();
    }

    @Nonnull
    @Override
    public Long getFirstWritableDirectoryId() {
        // Walks the writable directories in search order and takes the first active one, so an
        // inactive writable directory earlier in the order is passed over. With none left it
        // throws rather than returning null, which keeps the @Nonnull contract.
        return getWritableDirectories().stream()
                .filter(AtlasUserDirectory::isActive)
                .map(AtlasUserDirectory::getId)
                .findFirst()
                .orElseThrow(() -> new AtlasUserRuntimeException("The host has no writable user directory"));
    }

    @Nonnull
    @Override
    public AtlasUserDirectory create(AtlasUserDirectory directory) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public AtlasUserDirectory update(AtlasUserDirectory directory) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Override
    public void delete(long directoryId) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getDirectories() {
        return directoryManager.findAllDirectories().stream()
                .map(CrowdApiDirectoryAdapter::toAtlasUserDirectory)
                .collect(Collectors.toList());
    }

    /**
     * @return The directory, or null if there is none with this ID.
     */
    @Override
    public AtlasUserDirectory get(long directoryId) {
        try {
            // findDirectoryById reports an unknown ID by exception, which is turned into the null
            // this method documents.
            return toAtlasUserDirectory(directoryManager.findDirectoryById(directoryId));
        } catch (DirectoryNotFoundException e) {
            return null;
        }
    }

    @Override
    public List<AtlasUserDirectory> get(String name) {
        // Exact, case-sensitive name match. Directory names are not required to be unique here, so
        // several directories may come back, in search order.
        return getDirectories().stream().filter(d -> d.getName().equals(name)).collect(Collectors.toList());
    }

    @Override
    public boolean exists(@Nonnull String name) {
        // True when at least one directory carries exactly this name.
        return !get(name).isEmpty();
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getAtlasUserDirectories() {
        return getDirectories().stream().filter(AtlasUserDirectory::isAtlasUser).collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getWritableDirectories() {
        return getDirectories().stream().filter(AtlasUserDirectory::isWritable).collect(Collectors.toList());
    }

    @Override
    public boolean exists(long directoryId) {
        return get(directoryId) != null;
    }

    @Override
    public boolean isApplicable(long directoryId) {
        // Only directories flagged with the plugin's integration attribute count as applicable.
        return isAtlasUser(directoryId);
    }

    @Override
    public boolean isWritable(long directoryId) {
        return directoryIs(directoryId, AtlasUserDirectory::isWritable);
    }

    @Override
    public boolean isActive(long directoryId) {
        return directoryIs(directoryId, AtlasUserDirectory::isActive);
    }

    @Override
    public void setPosition(long directoryId, int directoryIndex) {
        throw new UnsupportedOperationException("not used by the plugin");
    }

    /**
     * @return The index of the directory in the search order, or -1 if there is none with this ID.
     */
    @Override
    public int getPosition(long directoryId) {
        // Reads the raw list rather than going through getDirectories, since only IDs are
        // compared. For example, with directories 10, 3 and 7 in that order, ID 7 gives 2.
        final List<Directory> directories = directoryManager.findAllDirectories();
        for (int i = 0; i < directories.size(); i++) {
            if (directories.get(i).getId() == directoryId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The smallest ID of the host's directories, or 0 when there are none.
     */
    @Override
    public long getLowestDirectoryId() {
        // For example, IDs 10, 3 and 7 give 3; an empty list gives 0 through orElse.
        return directoryManager.findAllDirectories().stream().mapToLong(Directory::getId).min().orElse(0L);
    }

    @Override
    public boolean isAtlasUser(long directoryId) {
        return directoryIs(directoryId, AtlasUserDirectory::isAtlasUser);
    }

    @Override
    public boolean isUseNestedGroups(long directoryId) {
        return directoryIs(directoryId, AtlasUserDirectory::isUseNestedGroups);
    }

    private boolean directoryIs(long directoryId, Predicate<AtlasUserDirectory> property) {
        // An unknown ID makes every property check answer false; exists(long) is what tells a
        // missing directory apart from one that merely lacks the property.
        final AtlasUserDirectory directory = get(directoryId);
        return directory != null && property.test(directory);
    }
}
