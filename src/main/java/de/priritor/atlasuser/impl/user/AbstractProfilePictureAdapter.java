/*
 * Supplies profile picture adapters with a file name derived from a hash and a MIME type guessed
 * from Base64 image data.
 */
package de.priritor.atlasuser.impl.user;

import jakarta.annotation.Nonnull;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProfilePictureAdapter implements ProfilePictureAdapter
{
    private final static Logger logger = LoggerFactory.getLogger(AbstractProfilePictureAdapter.class);
    protected static final String FILENAME_PREFIX = "atlas-user-";

    @Nonnull
    protected String getFilename(@Nonnull String hash)
    {
        String fileName = FILENAME_PREFIX + stripIllegalCharacters(hash);
        logger.debug("Filename of avatar is: {}", fileName);
        return fileName;
    }

    @Nonnull
    private String stripIllegalCharacters(@Nonnull String hash)
    {
        // Unwraps the weak ETag form W/"…" and then drops every non-alphanumeric character, e.g.
        // W/"ab-12" becomes ab12 and the file name becomes atlas-user-ab12.
        return hash.replaceAll("W/\"(.*)\"", "$1").replaceAll("[^a-zA-Z0-9]", "");
    }

    @Nonnull
    protected String detectMimeType(@Nonnull String avatarBase64) throws IOException
    {
        // Only the first Base64 character is checked: the PNG, JPEG and GIF file signatures encode
        // to a leading i, / and R, and anything else raises an IOException.
        if (avatarBase64.startsWith("i"))
            return "image/png";

        else if (avatarBase64.startsWith("/"))
            return "image/jpeg";

        else if (avatarBase64.startsWith("R"))
            return "image/gif";

        throw new IOException("Illegal MIME type. The following MIME types are supported: {}" +
                String.join(",", SUPPORTED_MIME_TYPES));
    }
}
