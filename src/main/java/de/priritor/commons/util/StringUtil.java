package de.priritor.commons.util;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Makes a client-supplied value safe to log: line breaks and tabs are replaced by '_', so the
     * value cannot start a fake log line.
     *
     * @return the sanitized value, or null for null
     */
    public static String sanitize(String value) {
        if (value == null) {
            return null;
        }
        // Each CR, LF and tab becomes one '_': "a\r\nb" gives "a__b". Other control characters
        // stay.
        return value.replaceAll("[\r\n\t]", "_");
    }
}
