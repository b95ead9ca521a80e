/*
 * Reads the plugin's licence endpoint on Jira three times: with no licence, with a commercial
 * licence valid for 30 more days, and with one that ran out a day ago. It expects active to be
 * true only for the valid licence. The licence is installed through the static licence manager and
 * removed in finally, so other tests start unlicensed.
 */
package de.priritor.userdeactivator.rest;

import com.atlassian.upm.api.license.entity.LicenseType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

import standin.RunningHost;
import standin.upm.StandInPluginLicenseManager;
import standin.upm.TestPluginLicense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserDeactivatorLicenseResourceTest {

    @Test
    void theLicenceStatusFollowsTheInstalledLicence() throws Exception {
        try (RunningHost jira = new RunningHost("jira")) {
            HttpResponse<String> response = jira.get(jira.rest("/license/"), "alice");
            assertEquals(200, response.statusCode());
            JsonNode unlicensed = new ObjectMapper().readTree(response.body());
            assertFalse(unlicensed.get("active").asBoolean());
            // Licensing is reported as enabled even while no licence is installed.
            assertTrue(unlicensed.get("licensingEnabled").asBoolean());

            try {
                StandInPluginLicenseManager.installLicenseForTest(new TestPluginLicense(LicenseType.COMMERCIAL, 50,
                        false, ZonedDateTime.now().plusDays(30), null, null, null));
                JsonNode licensed = new ObjectMapper().readTree(jira.get(jira.rest("/license/"), "alice").body());
                assertTrue(licensed.get("active").asBoolean());

                // The second install is expected to replace the first, so active now reflects only
                // the expired licence.
                StandInPluginLicenseManager.installLicenseForTest(new TestPluginLicense(LicenseType.COMMERCIAL, 50,
                        false, ZonedDateTime.now().minusDays(1), null, null, null));
                JsonNode expired = new ObjectMapper().readTree(jira.get(jira.rest("/license/"), "alice").body());
                assertFalse(expired.get("active").asBoolean());
            } finally {
                // Runs even after a failed assertion, since the installed licence is static and
                // shared by every test in the JVM.
                StandInPluginLicenseManager.uninstallForTest();
            }
        }
    }
}
