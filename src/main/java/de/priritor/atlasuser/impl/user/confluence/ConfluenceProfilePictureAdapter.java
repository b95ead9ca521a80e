/*
 * Applies and reads a Confluence user's profile picture from a hash-and-base64 string supplied on
 * an AtlasUser. updateProfilePicture validates the string, then takes one of three paths: reuse a
 * matching attachment already stored for the user, record a placeholder filename during a
 * simulation, or decode and save a new attachment in a transaction and assign it. Assignment runs
 * while impersonating an administrator found through ConfluenceUtil. Afterwards, older attachments
 * whose names start with "atlas-user-" are removed from the user's personal information container.
 * readProfilePictureAttributes and the assignment check both rely on
 * getFilenameOfAssignedProfilePicture to learn which picture Confluence currently reports.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.ThreadLocalProfilePictureCache;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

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
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a Confluence component so Spring injects the imported Confluence services and the
 * local ConfluenceUtil.
 */
@ConfluenceComponent
public class ConfluenceProfilePictureAdapter extends AbstractProfilePictureAdapter {
    /**
     * Name matched by prefix against stored attachments when empty picture data asks for the
     * default avatar.
     */
    public static final String DEFAULT_AVATAR_FILENAME = "default.svg";

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceProfilePictureAdapter.class);

    private final AttachmentManager attachmentManager;
    private final UserAccessor userAccessor;
    private final TransactionTemplate transactionTemplate;
    private final PersonalInformationManager personalInformationManager;
    /**
     * Supplies the administrator that assignAttachment impersonates; without one, assignment is
     * reported as FAILED.
     */
    private final ConfluenceUtil confluenceUtil;

    @Autowired
    public ConfluenceProfilePictureAdapter(
            @ConfluenceImport AttachmentManager attachmentManager,
            @ConfluenceImport UserAccessor userAccessor,
            @ConfluenceImport TransactionTemplate transactionTemplate,
            @ConfluenceImport PersonalInformationManager personalInformationManager,
            ConfluenceUtil confluenceUtil) {
        this.attachmentManager = attachmentManager;
        this.userAccessor = userAccessor;
        this.transactionTemplate = transactionTemplate;
        this.personalInformationManager = personalInformationManager;
        this.confluenceUtil = confluenceUtil;
    }

    /**
     * Does nothing unless the attribute key is present; a present key with an empty or absent
     * value selects the default-avatar branch instead.
     */
    @Override
    public void updateProfilePicture(
            @Nonnull AtlasUser atlasUser,
            @Nonnull String userKey,
            @Nonnull AtlasUserResultBuilder resultBuilder,
            @Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {

        if (!atlasUser.containsKey("ATTR_PROFILE_PICTURE_DATA")) {
            logger.debug("No profile picture data supplied, skipping ConfluenceProfilePictureAdapter.");
            return;
        }

        final Optional<String> optionalProfilePictureData = atlasUser.get("ATTR_PROFILE_PICTURE_DATA");
        // Looked up once and passed to every helper, so all steps act on the same user object.
        final ConfluenceUser applicationUser = userAccessor.getUserByKey(new UserKey(userKey));

        if (optionalProfilePictureData.isPresent()
                && !StringUtil.isNullOrEmpty(optionalProfilePictureData.get())) {

            // Expects exactly "hash;base64": "h1;QUJD" gives two parts, "h1;a;b" gives three and
            // is rejected, and "h1;" gives one part because split drops trailing empty strings.
            String[] dataComponents = optionalProfilePictureData.get().split(";");
            if (dataComponents.length != 2) {
                logger.debug("Malformed data supplied");
                return;
            }
            String hash = dataComponents[0];
            if (StringUtil.isNullOrEmpty(hash)) {
                logger.debug("Empty hash supplied");
                return;
            }
            String avatarBase64 = dataComponents[1];
            if (StringUtil.isNullOrEmpty(avatarBase64)) {
                logger.debug("Empty base64 supplied");
                return;
            }

            // The hash-derived name is used both to find an existing attachment and as the prefix
            // kept by the final cleanup.
            final String fileName = getFilename(hash);

            // This runs only outside a simulation, so a preflight run never assigns an
            // attachment that already exists.
            if (simulatedResultingUserBuilder == null
                    && assignAttachmentIfExists(fileName, applicationUser, resultBuilder)) {
                logger.debug("Existing avatar was assigned");
                return;
            }

            // If we are in a Preflight simulation (simulatedResultingUserBuilder != null), we just need
            // `ATTR_PROFILE_PICTURE_FILENAME` to be set.
            // If not simulating we continue with the following operations.
            if (simulatedResultingUserBuilder != null) {
                // Only the filename attribute is simulated; nothing is created, assigned or
                // removed in this branch.
                simulatedResultingUserBuilder.with(
                        "ATTR_PROFILE_PICTURE_FILENAME",
                        "filename not available in simulation");

                // In Preflight simulation, we never report an operation to have failed
                resultBuilder.operation(
                        resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED
                                ? AtlasUserResult.Operation.ADDED
                                : AtlasUserResult.Operation.UPDATED);

                return;
            }

            // Saving runs inside a transaction; an IOException is recorded on the result as
            // OPERATION_FAILED and yields null, so no assignment follows.
            final Attachment attachment = transactionTemplate.execute(() -> {
                try {
                    return createAttachment(applicationUser, avatarBase64, fileName);
                } catch (IOException e) {
                    resultBuilder.addMessage(e.getMessage())
                            .exceptionInfo(ExceptionInfo.from(e))
                            .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
                }
                return null;
            });

            if (attachment != null) {
                assignAttachment(attachment, applicationUser, resultBuilder);
            }

            // Runs even when saving failed, removing other "atlas-user-" attachments while keeping
            // those starting with this filename.
            cleanupUnusedAttachments(applicationUser, fileName, resultBuilder);
        } else {
            logger.debug("Empty profile picture supplied, setting default avatar.");

            // In case of presence in Preflight simulation set a fallback filename in the builder.
            if (simulatedResultingUserBuilder != null) {
                simulatedResultingUserBuilder.with(
                        "ATTR_PROFILE_PICTURE_FILENAME",
                        "filename not available in simulation");

                // In Preflight simulation, we never report an operation to have failed
                resultBuilder.operation(
                        resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED
                                ? AtlasUserResult.Operation.ADDED
                                : AtlasUserResult.Operation.UPDATED);
            }
            else {
                // Cleanup with null keeps nothing whose name starts with "atlas-user-"; an
                // attachment named "default.svg" does not carry that prefix, so it survives.
                assignAttachmentIfExists(DEFAULT_AVATAR_FILENAME, applicationUser, resultBuilder);
                cleanupUnusedAttachments(applicationUser, null, resultBuilder);
            }
        }
    }

    /**
     * Searches for an attachment using exactly the same filename OR the same filename prefix (= same hash but a
     * different file extension).
     *
     * @param filename        The full filename to search for.
     * @param applicationUser The affected user.
     * @param resultBuilder   Builder for AtlasUserResult.
     *
     * @return true if a profile picture with a matching filename was already assigned, or if a matching attachment
     *         in the user's PI container was found and assigned. False else.
     */
    private boolean assignAttachmentIfExists(String filename, ConfluenceUser applicationUser, AtlasUserResultBuilder resultBuilder) {
        // first check if user has already this filename (or a filename starting with `filename`) assigned
        String filenameOfAssignedProfilePicture = getFilenameOfAssignedProfilePicture(applicationUser.getKey().getStringValue());
        // Returns true without reassigning or changing the result operation when the current
        // picture's name already starts with the wanted filename.
        if(filenameOfAssignedProfilePicture != null && filenameOfAssignedProfilePicture.startsWith(filename)) {
            return true;
        }
        PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(applicationUser);
        // Only the latest version of each attachment is inspected; the first name starting with
        // the filename wins, in the order the manager returns them.
        List<Attachment> latestVersionsOfAttachments = attachmentManager.getLatestVersionsOfAttachments(personalInformation);

        for(Attachment attachment : latestVersionsOfAttachments) {
            String attachmentFileName = attachment.getFileName();
            if(attachmentFileName.startsWith(filename)) {
                assignAttachment(attachment, applicationUser, resultBuilder);
                return true;
            }
        }
        return false;
    }

    /**
     * @param applicationUser the affected user
     * @param avatarToKeep    the filename / search prefix of the avatar that should be kept or null
     */
    private void cleanupUnusedAttachments(final ConfluenceUser applicationUser, final String avatarToKeep, final AtlasUserResultBuilder resultBuilder) {
        // Fetches the container afresh, so an attachment created earlier in the same update is
        // included and is kept only through the avatarToKeep prefix.
        PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(applicationUser);
        List<Attachment> latestVersionsOfAttachments = attachmentManager.getLatestVersionsOfAttachments(personalInformation);
        for(Attachment attachment : latestVersionsOfAttachments) {
            // Restricts removal to "atlas-user-" names, so unrelated attachments in the container
            // are never touched.
            if (attachment.getFileName().startsWith("atlas-user-")
                    && (avatarToKeep == null || (!attachment.getFileName().startsWith(avatarToKeep)))) {
                logger.debug("Remove attachment with filename `{}`", attachment.getFileName());
                attachmentManager.removeAttachmentFromServer(attachment);

                // Having a removed filename could imply only one change: a filename update (remove uri A, add uri B)
                resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED
                        ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
            }
        }
    }

    private Attachment createAttachment(ConfluenceUser applicationUser, String avatarBase64, String fileName) throws IOException {
        // The MIME type comes from the base64 text before decoding; an invalid base64 string makes
        // the decoder throw IllegalArgumentException, which the IOException handler in the caller
        // does not catch.
        final String mimeType = detectMimeType(avatarBase64);
        byte[] image = Base64.getDecoder().decode(avatarBase64);

        PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(applicationUser);
        Attachment attachment = new Attachment();
        // A fresh attachment starts at version 1 and is placed in the user's personal information
        // container, which also scopes later lookups and cleanup.
        attachment.setVersion(1);
        attachment.setMediaType(mimeType);
        attachment.setFileName(fileName);
        attachment.setVersionComment("Uploaded Profile Picture");
        attachment.setFileSize(image.length);
        attachment.setContainer(personalInformation);

        // The decoded bytes are streamed from memory, so the stream and the recorded file size
        // both describe the same byte array.
        try (InputStream is = new ByteArrayInputStream(image)) {
            attachmentManager.saveAttachment(attachment, null, is);
        } catch (IOException e) {
            logger.debug("Error saving attachment data: {} ", e.getMessage(), e);
            // Rethrown so the transaction callback in updateProfilePicture can record the failure
            // on the result.
            throw e;
        }

        return attachment;
    }

    private void assignAttachment(Attachment attachment, ConfluenceUser applicationUser, AtlasUserResultBuilder resultBuilder) {
        logger.debug("Setting custom avatar {} for user {}", attachment.getFileName(), applicationUser.getName());

        // With no administrator available, the attempt ends as FAILED and the thread-local cache
        // is left untouched.
        Optional<ConfluenceUser> executionUserOptional = confluenceUtil.findExecutionUser();
        if (!executionUserOptional.isPresent()) {
            resultBuilder.operation(AtlasUserResult.Operation.FAILED);
            resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            resultBuilder.errorString("Cannot set profile picture for user because we could not find an admin user to do so");
            return;
        }

        // The try-with-resources scope confines the impersonation to the single
        // setUserProfilePicture call; any exception is only logged.
        try (AutoCloseable ignored = AuthenticatedUserThreadLocal.asUser(executionUserOptional.get())) {
            userAccessor.setUserProfilePicture(applicationUser, attachment);
        } catch (Exception e) {
            logger.warn("Failed setting profile picture", e);
        }

        // The cache is updated even if setting the picture failed, which is why success is judged
        // afterwards by rereading the assigned filename.
        ThreadLocalProfilePictureCache.cacheHasProfilePicture(applicationUser, new ProfilePictureInfo(attachment));

        // We report the picture as added/updated if the newly saved attachment is what our GET
        // function returns, i.e. the filenames are the same.
        if (Objects.equals(attachment.getFileName(), getFilenameOfAssignedProfilePicture(applicationUser.getKey().getStringValue()))) {
            logger.debug("Profile picture was added or updated");
            resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED
                    ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
        } else {
            logger.debug("Profile picture was not added or updated");
        }
    }

    @Override
    public void readProfilePictureAttributes(
            @Nonnull String userKey,
            @Nonnull AtlasUserBuilder atlasUserBuilder) {

        // The attribute is written only when a picture is assigned, so users without one get no
        // ATTR_PROFILE_PICTURE_FILENAME entry.
        String filenameOfAssignedProfilePicture = getFilenameOfAssignedProfilePicture(userKey);
        if (filenameOfAssignedProfilePicture != null) {
            atlasUserBuilder.with("ATTR_PROFILE_PICTURE_FILENAME", filenameOfAssignedProfilePicture);
        }
    }

    /**
     * Returns null when the user key resolves to no user or no picture is assigned; callers treat
     * null as "nothing assigned".
     */
    private String getFilenameOfAssignedProfilePicture(final String userKey) {
        final ConfluenceUser applicationUser = userAccessor.getUserByKey(new UserKey(userKey));

        if (applicationUser == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not load user profile picture filename because ConfluenceUser is null.");
            }
            return null;
        }

        // Reads the user's profile picture information through UserAccessor, whose file name is
        // what all callers compare against.
        final ProfilePictureInfo userProfilePicture = userAccessor.getUserProfilePicture(applicationUser);
        if (userProfilePicture == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not load user profile picture filename because no profile picture is assigned.");
            }
            return null;
        }
        else {
            final String fileName = userProfilePicture.getFileName();
            if (logger.isDebugEnabled()) {
                logger.debug("Current profile picture filename is: {}", fileName);
            }

            return fileName;
        }
    }
}
