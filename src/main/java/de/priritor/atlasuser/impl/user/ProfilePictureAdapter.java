/*
 * Declares how profile pictures are written from a user into a result and read into a user
 * builder, and lists the image MIME types accepted.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AtlasUser;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

public interface ProfilePictureAdapter {
   /**
    * Arrays.asList gives a fixed-size list: elements can be read and replaced, but adding or
    * removing throws.
    */
   List<String> SUPPORTED_MIME_TYPES = Arrays.asList("image/gif", "image/png", "image/jpeg");

   void updateProfilePicture(@Nonnull AtlasUser atlasUser, @Nonnull String username, @Nonnull AtlasUserResultBuilder resultBuilder, @Nullable AtlasUserBuilder simulatedResultingUserBuilder);

   void readProfilePictureAttributes(@Nonnull String username, @Nonnull AtlasUserBuilder atlasUserBuilder);
}
