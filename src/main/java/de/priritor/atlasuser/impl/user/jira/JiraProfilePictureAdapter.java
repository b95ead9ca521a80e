/*
 * readProfilePictureAttributes and updateProfilePicture both use getFilenameOfAssignedAvatar, the
 * first to report the assigned avatar's file name and the second to compare incoming data with it.
 * An update then takes one of two paths. It either edits only a simulated user builder, or it
 * creates the avatar through AvatarManager and assigns it through AvatarService, acting as a
 * system administrator found by JiraUtil. Outcomes and errors are recorded on the
 * AtlasUserResultBuilder rather than thrown.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AbstractProfilePictureAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.commons.util.StringUtil;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sets and reads a Jira user's profile picture (avatar) from attribute data shaped "hash;base64".
 * Uploaded pictures are stored under a name made from the hash, so the same picture is not uploaded
 * twice. Jira's avatar services are looked up when needed; a host without them has no pictures to
 * read, and a picture to set fails the update.
 */
@JiraComponent
public class JiraProfilePictureAdapter extends AbstractProfilePictureAdapter {

    private static final Logger logger = LoggerFactory.getLogger(JiraProfilePictureAdapter.class);

    private final UserManager jiraUserManager;
    private final JiraUtil jiraUtil;

    @Autowired
    public JiraProfilePictureAdapter(@JiraImport("jiraUserManager") UserManager jiraUserManager, JiraUtil jiraUtil) {
        this.jiraUserManager = jiraUserManager;
        this.jiraUtil = jiraUtil;
    }

    @Override
    public void readProfilePictureAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder) {
        final String fileName = getFilenameOfAssignedAvatar(userKey);
        if (fileName != null) {
            // With no assigned avatar, the attribute is left out of the builder rather than set
            // empty.
            atlasUserBuilder.with("ATTR_PROFILE_PICTURE_FILENAME", fileName);
        }
    }

    @Nullable
    private String getFilenameOfAssignedAvatar(@Nonnull String userKey) {
        // Fetched from ComponentAccessor on each call; a null service or an unknown key gives
        // null, which callers treat as no picture.
        final AvatarService avatarService = ComponentAccessor.getComponent(AvatarService.class);
        final ApplicationUser user = jiraUserManager.getUserByKey(userKey);
        if (avatarService == null || user == null) {
            return null;
        }
        // The first argument is the user the avatar is read as: a system administrator when one
        // exists, otherwise the user themself.
        final Avatar avatar = avatarService.getAvatar(jiraUtil.findSystemAdmin().orElse(user), user);
        return avatar == null ? null : avatar.getFileName();
    }

    @Override
    public void updateProfilePicture(@Nonnull AtlasUser atlasUser, @Nonnull String userKey,
                                     @Nonnull AtlasUserResultBuilder resultBuilder,
                                     @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        // A missing key leaves the picture alone; an empty value resets it to the default avatar.
        if (!atlasUser.containsKey("ATTR_PROFILE_PICTURE_DATA")) {
            return;
        }
        final Optional<String> data = atlasUser.get("ATTR_PROFILE_PICTURE_DATA");
        final String fileName;
        final String avatarBase64;
        if (data.isPresent() && !StringUtil.isNullOrEmpty(data.get())) {
            // Exactly one separator is expected. "h1;xyz" gives two parts, "h1;x;y" gives three,
            // and "h1;" gives one because split drops trailing empty strings. The last two cases
            // return without recording anything on the result builder.
            final String[] parts = data.get().split(";");
            if (parts.length != 2 || StringUtil.isNullOrEmpty(parts[0]) || StringUtil.isNullOrEmpty(parts[1])) {
                logger.debug("Malformed profile picture data supplied");
                return;
            }
            // Only the hash part goes into the name; the base64 part is kept for the upload.
            fileName = getFilename(parts[0]);
            avatarBase64 = parts[1];
            final String assigned = getFilenameOfAssignedAvatar(userKey);
            // Any assigned file name that begins with the derived name counts as the same picture,
            // so nothing is uploaded or recorded.
            if (assigned != null && assigned.startsWith(fileName)) {
                logger.debug("Profile picture {} is already assigned", assigned);
                return;
            }
        } else {
            // An empty value with no avatar assigned has nothing to reset, so this path also
            // returns without a result.
            if (getFilenameOfAssignedAvatar(userKey) == null) {
                return;
            }
            fileName = null;
            avatarBase64 = null;
        }

        // In a simulation, only the builder and the result change, and Jira's services are never
        // looked up. The simulated outcome therefore does not depend on those services being
        // present.
        if (simulatedResultingUserBuilder != null) {
            if (fileName == null) {
                simulatedResultingUserBuilder.without("ATTR_PROFILE_PICTURE_FILENAME");
            } else {
                simulatedResultingUserBuilder.with("ATTR_PROFILE_PICTURE_FILENAME", fileName);
            }
            resultBuilder.updatedIfNotAdded();
            return;
        }

        final AvatarService avatarService = ComponentAccessor.getComponent(AvatarService.class);
        final AvatarManager avatarManager = ComponentAccessor.getComponent(AvatarManager.class);
        final ApplicationUser user = jiraUserManager.getUserByKey(userKey);
        final Optional<ApplicationUser> admin = jiraUtil.findSystemAdmin();
        // The admin is the acting user for setCustomUserAvatar, and the user owns the created
        // avatar.
        if (avatarService == null || avatarManager == null || user == null || !admin.isPresent()) {
            resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
                    .errorString("Cannot set the profile picture of " + userKey
                            + ": Jira's avatar services, the user or a system administrator is missing");
            return;
        }

        try {
            Long avatarId = null;
            if (fileName != null) {
                final String mimeType = detectMimeType(avatarBase64);
                // Invalid base64 throws IllegalArgumentException here, which the catch below turns
                // into an OPERATION_FAILED result.
                final byte[] image = Base64.getDecoder().decode(avatarBase64);
                try (InputStream in = new ByteArrayInputStream(image)) {
                    avatarId = avatarManager.create(fileName, mimeType, user, in).getId();
                }
            }
            // On the reset path, avatarId is still null when it is passed here.
            avatarService.setCustomUserAvatar(admin.get(), user, avatarId);
            resultBuilder.updatedIfNotAdded();
        } catch (IOException | IllegalArgumentException e) {
            resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
                    .errorString("Setting the profile picture of " + userKey + " failed: " + e.getMessage())
                    .exceptionInfo(ExceptionInfo.from(e));
        }
    }
}
