/*
 * Checks that Version.of reads the leading major and minor numbers: a suffix after the minor is
 * ignored, surrounding blanks are tolerated, a missing minor gives 0, text without numbers or null
 * gives 0.0, and toString returns the text as given.
 */
package de.priritor.atlascompat.factory.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void majorAndMinorAreTheLeadingNumbers() {
        assertVersion("10.3.0", 10, 3);
        assertVersion("8.20-RC1", 8, 20);
        assertVersion(" 8 ", 8, 0);
        assertVersion("build", 0, 0);
        assertVersion(null, 0, 0);
        assertEquals("8.20-RC1", Version.of("8.20-RC1").toString());
    }

    private static void assertVersion(String text, int major, int minor) {
        Version version = Version.of(text);
        // The input text is the failure message, so a failing case names the version string it
        // came from.
        assertEquals(major, version.getMajorVersion(), text);
        assertEquals(minor, version.getMinorVersion(), text);
    }
}
