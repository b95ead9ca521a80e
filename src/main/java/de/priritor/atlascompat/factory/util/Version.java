/*
 * Parses a version string into integer major and minor parts once, in the static factory, and
 * keeps the trimmed text for toString; the parsed values never change afterwards.
 */
package de.priritor.atlascompat.factory.util;

import jakarta.annotation.Nonnull;

/**
 * The numeric major and minor parts of a version string such as "10.3.0" or "5.12.1-SNAPSHOT". A
 * part that is missing or does not start with digits counts as 0.
 */
public final class Version {

    private final String version;
    private final int majorVersion;
    private final int minorVersion;

    private Version(String version, int majorVersion, int minorVersion) {
        this.version = version;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    @Nonnull
    public static Version of(String version) {
        // Null becomes the empty string, so null or blank input yields 0.0 instead of an
        // exception.
        final String text = version == null ? "" : version.trim();
        // split takes a regex, hence the escaped dot; "5.12.1-SNAPSHOT" gives ["5", "12",
        // "1-SNAPSHOT"], so major 5 and minor 12, and later parts are ignored.
        final String[] parts = text.split("\\.");
        return new Version(text, leadingNumber(parts, 0), leadingNumber(parts, 1));
    }

    private static int leadingNumber(String[] parts, int index) {
        // Text without a dot, such as "10", has one part, so its minor is 0.
        if (index >= parts.length) {
            return 0;
        }
        final String part = parts[index];
        int end = 0;
        // Only leading digits count: "3-rc" gives 3, "rc1" gives 0.
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(part.substring(0, end));
        } catch (NumberFormatException e) {
            // Digits beyond int range, such as "99999999999", also yield 0.
            return 0;
        }
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    @Override
    public String toString() {
        return version;
    }
}
