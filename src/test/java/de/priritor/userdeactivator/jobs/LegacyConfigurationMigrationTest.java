/*
 * Starts Jira on sample data that holds an older PropertySet with the auto-deactivation JSON split
 * over three keys, and checks how each legacy field maps into the new configuration. It then saves
 * a change and restarts on the same home, and checks that the saved value survives, which shows
 * the migration does not run a second time.
 */
package de.priritor.userdeactivator.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;

import standin.RunningHost;

import static de.priritor.userdeactivator.jobs.JobSupport.JSON;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jira: the first start takes over the auto-deactivation settings an older version stored in a PropertySet. */
class LegacyConfigurationMigrationTest {

    @Test
    void theFirstStartMigratesTheChunkedLegacyJsonInNumericOrderAndLaterStartsKeepTheSavedConfiguration() throws Exception {
        // the JSON is split over numbered keys; "_10" must follow "_2"
        RunningHost jira = JobSupport.start("jira", data -> ((ObjectNode) data.get("jira")).putObject("propertySets")
                .putObject("com.riadalabs.jira.plugins.userdeactivator")
                .put("autodeactivation_1", "{\"uuid\":\"x\",\"active\":true,\"monthsSinceLastLogin\":\"3\",")
                .put("autodeactivation_10", "\"groupsExcluded\":\"never-deactivate\"}")
                .put("autodeactivation_2", "\"dayBeforeEmail\":\"5\",\"emailaddress\":\"boss@example.com\",\"groups\":\"jira-software-users, jira-core-users\","));
        // Closes the first host before the second is started on its home.
        try (jira) {
            // In name order the chunks would join as 1, 10, 2, closing the object before the
            // dayBeforeEmail part and leaving invalid JSON; only 1, 2, 10 gives a single object.
            JsonNode migrated = JSON.readTree(jira.get(jira.rest(JobSupport.CONFIG), "admin").body()).get("autoDeactivateConfiguration");
            assertTrue(migrated.get("active").asBoolean(), migrated.toString());
            // The string "3" of monthsSinceLastLogin becomes the period P3M, and dayBeforeEmail
            // "5" becomes P5D.
            assertEquals("P3M", migrated.get("sinceLastLogin").asText());
            assertEquals("P5D", migrated.get("beforeEmail").asText());
            assertEquals("REMOVE_FROM_GROUPS", migrated.get("deactivationMode").asText());
            assertEquals(JSON.readTree("[\"boss@example.com\"]"), migrated.get("autoDeactivationReportRecipients"));
            // The groups string with one comma yields two entries.
            assertEquals(2, migrated.get("groupsToRemoveFrom").size());
            assertEquals(JSON.readTree("[\"never-deactivate\"]"), migrated.get("exclusionGroups"));

            // Turning active off gives the restart a value that a repeated migration would set
            // back to true.
            JobSupport.configure(jira, c -> ((ObjectNode) c.get("autoDeactivateConfiguration")).put("active", false));
        }
        // The same home directory, so the second host sees both the saved configuration and the
        // legacy PropertySet.
        try (RunningHost again = new RunningHost("jira", jira.home)) {
            JsonNode kept = JSON.readTree(again.get(again.rest(JobSupport.CONFIG), "admin").body()).get("autoDeactivateConfiguration");
            assertEquals(false, kept.get("active").asBoolean(), "not migrated a second time");
        }
    }
}
