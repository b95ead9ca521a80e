package de.priritor.atlasuser.api.user;

import com.atlassian.sal.api.user.UserKey;

import de.priritor.atlasuser.impl.user.ImmutableAtlasUserReference;

import jakarta.annotation.Nonnull;

/**
 * Identifies a user by one attribute (for example "ATTR_NAME" or "ATTR_USER_KEY") and its value in
 * a directory. The directory ID -1 stands for the first directory, in search order, that holds a
 * matching user.
 */
public interface AtlasUserReference {

    /**
     * @param findByAttributeName  The attribute to find the user by.
     * @param findByAttributeValue The value of that attribute. A SAL user key is taken by its string
     *                             value, any other object by its string form.
     * @param directoryId          The directory to look in, or -1 for any directory.
     * @return A new reference.
     */
    @Nonnull
    static AtlasUserReference create(@Nonnull String findByAttributeName, @Nonnull Object findByAttributeValue, long directoryId) {
        // A SAL UserKey is unwrapped to its plain key string. Anything else goes through
        // String.valueOf, so a null value would become the text "null".
        final String value = findByAttributeValue instanceof UserKey
                ? ((UserKey) findByAttributeValue).getStringValue()
                : String.valueOf(findByAttributeValue);
        // The reference always stores the value as a string, so a key and a name given as text
        // compare the same way.
        return new ImmutableAtlasUserReference(findByAttributeName, value, directoryId);
    }

    @Nonnull
    String getFindByAttributeName();

    @Nonnull
    String getFindByAttributeValue();

    long getDirectoryId();
}
