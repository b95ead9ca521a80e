/*
 * Runs the auto-deactivation job on one shared "jira" host. The host's initial data gets a
 * data-center licence flag and 1000 jira-software seats before start. autoDeactivation rewrites
 * the whole job configuration for each test. The tests add users with backdated last activity,
 * then run the job by cron or by runNow, inside licensed where it must act. They check active
 * flags, group memberships and the mails sent. Because the host and its mailbox are shared, each
 * test uses its own user prefix and report recipient, so one test's mails and users never match
 * another test's assertions.
 */
package de.priritor.userdeactivator.jobs;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostData;
import standin.RunningHost;

import static de.priritor.userdeactivator.jobs.JobSupport.addUser;
import static de.priritor.userdeactivator.jobs.JobSupport.await;
import static de.priritor.userdeactivator.jobs.JobSupport.configure;
import static de.priritor.userdeactivator.jobs.JobSupport.licensed;
import static de.priritor.userdeactivator.jobs.JobSupport.mailsTo;
import static de.priritor.userdeactivator.jobs.JobSupport.runNow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The auto-deactivation job on Jira Data Center (its report carries the billable-user counts there). */
class AutoDeactivationTest {
    /**
     * DAY and HOUR place the test users on either side of the configured borders.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static RunningHost jira;

    @BeforeAll
    static void start() throws Exception {
        // The lambda edits the host's initial data JSON before the host starts.
        jira = JobSupport.start("jira", data -> {
            ((ObjectNode) data.get("jira")).putObject("license").put("dataCenter", true);
            data.get("applications").forEach(app -> {
                if (app.get("key").asText().equals("jira-software")) {
                    ((ObjectNode) app).put("seats", 1000);
                }
            });
        });
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    /**
     * Each call sets every field below again: 30 days since last login, a 7-day reminder window,
     * never-deactivate as the exclusion group, one report recipient, and groupsToRemoveFrom from
     * the varargs (an empty array when none are given). A later call therefore overrides all of an
     * earlier one's values.
     */
    private static void autoDeactivation(String cron, String mode, String report, String... groupsToRemoveFrom) throws Exception {
        configure(jira, c -> {
            ObjectNode ad = (ObjectNode) c.get("autoDeactivateConfiguration");
            ad.put("active", true);
            ad.put("cronExpression", cron);
            ad.put("sinceLastLogin", "P30D");
            ad.put("beforeEmail", "P7D");
            ad.put("deactivationMode", mode);
            ad.putArray("exclusionGroups").add("never-deactivate");
            ad.putArray("autoDeactivationReportRecipients").add(report);
            var groups = ad.putArray("groupsToRemoveFrom");
            for (String group : groupsToRemoveFrom) {
                groups.add(group);
            }
        });
    }

    @Test
    void theConfiguredCronRunsTheJobWhichStopsAtTheLicenceCheckUntilALicenceIsInstalled() throws Exception {
        HostData.User gone = addUser(jira, "cron-gone", System.currentTimeMillis() - 400 * DAY, "jira-software-users");
        try (JobSupport.LogCapture log = new JobSupport.LogCapture()) {
            // Runs every second, so the job starts without runNow.
            autoDeactivation("* * * * * ?", "DISABLE", "cron-report@example.com");
            // Unlicensed, the job logs its exit and stops; the two checks below show it neither
            // deactivated the user nor sent a report.
            await("an unlicensed run", () -> log.text().contains("AutoDeactivateTask - User Deactivator is not licensed, exiting."));
            assertTrue(gone.active);
            assertTrue(mailsTo(jira, "cron-report@example.com").isEmpty());

            // Only while licensed does a run reach the report mail, and the test waits for it
            // there.
            licensed(() -> await("the report mail", () -> !mailsTo(jira, "cron-report@example.com").isEmpty()));
        } finally {
            // Resets the cron to 02:00 daily, so the every-second schedule does not keep running
            // into the other tests.
            autoDeactivation("0 0 2 * * ?", "DISABLE", "cron-report@example.com");
        }
        assertFalse(gone.active);
        String report = mailsTo(jira, "cron-report@example.com").get(0);
        assertTrue(report.contains("cron-gone"), report);
        // The report's before and after counts are taken from its text; after must be lower,
        // because the run deactivated at least one user.
        Matcher counts = Pattern.compile("Active users before: (\\d+), after: (\\d+)").matcher(report);
        assertTrue(counts.find(), report);
        assertTrue(Integer.parseInt(counts.group(1)) > Integer.parseInt(counts.group(2)), report);
    }

    @Test
    void deactivatesPastTheBorderRemindsOnceInsideTheWindowAndLeavesProtectedExcludedAndReadOnlyUsers() throws Exception {
        long now = System.currentTimeMillis();
        // Per the assertions below, the deactivation border sits at 37 days (30 plus the 7-day
        // window). This user is 37 d 1 h inactive, past the border; rule-under at 36 d 23 h gets a
        // reminder; rule-outside at 29 d 23 h is not yet in the window.
        HostData.User over = addUser(jira, "rule-over", now - 37 * DAY - HOUR, "jira-software-users");
        HostData.User under = addUser(jira, "rule-under", now - 37 * DAY + HOUR, "jira-software-users");
        HostData.User outside = addUser(jira, "rule-outside", now - 30 * DAY + HOUR, "jira-software-users");
        HostData.User excluded = addUser(jira, "rule-excluded", now - 400 * DAY, "jira-software-users", "never-deactivate");
        autoDeactivation("0 0 2 * * ?", "DISABLE", "rule-report@example.com");

        // Two runs, so the second must not send the reminder again.
        licensed(() -> {
            assertEquals(1, runNow(jira, "auto-deactivation"));
            assertEquals(1, runNow(jira, "auto-deactivation"));
        });

        assertFalse(over.active);
        assertTrue(under.active);
        assertTrue(outside.active);
        assertTrue(excluded.active);
        // erin's directory is read-only; alice leads a project; admin is a system administrator
        assertTrue(jira.host.data.user("erin").orElseThrow().active);
        assertTrue(jira.host.data.user("alice").orElseThrow().active);
        assertTrue(jira.host.data.user("admin").orElseThrow().active);

        List<String> reminders = mailsTo(jira, "rule-under@example.com");
        assertEquals(1, reminders.size(), "one reminder for two runs");
        // 36 d 23 h inactive leaves one day, hence "deactivated in 1".
        assertTrue(reminders.get(0).contains("deactivated in 1"), reminders.get(0));
        // The sent reminder is recorded in this user attribute, whose value ends in ":1".
        assertTrue(under.attributes.get("userdeactivator.mail.sent").get(0).endsWith(":1"));
        assertTrue(mailsTo(jira, "rule-outside@example.com").isEmpty());
        assertTrue(mailsTo(jira, "rule-excluded@example.com").isEmpty());
        assertTrue(mailsTo(jira, "rule-over@example.com").isEmpty());

        String report = mailsTo(jira, "rule-report@example.com").get(0);
        assertTrue(report.contains("rule-over"), report);
        // erin and alice are matched between > and <, so only an element holding exactly that name
        // counts.
        for (String kept : List.of("rule-under", "rule-outside", "rule-excluded", ">erin<", ">alice<")) {
            assertFalse(report.contains(kept), kept + " in " + report);
        }
    }

    @Test
    void removeFromGroupsTakesOnlyTheConfiguredGroupsAndAlsoTriesReadOnlyDirectories() throws Exception {
        // In two groups, of which only jira-software-users is configured for removal.
        HostData.User old = addUser(jira, "groups-old", System.currentTimeMillis() - 400 * DAY,
                "jira-software-users", "jira-core-users");
        autoDeactivation("0 0 2 * * ?", "REMOVE_FROM_GROUPS", "groups-report@example.com", "jira-software-users");

        licensed(() -> assertEquals(1, runNow(jira, "auto-deactivation")));

        // In REMOVE_FROM_GROUPS mode the user stays active and loses only the configured group.
        assertTrue(old.active);
        assertFalse(jira.host.data.isMember("groups-old", "jira-software-users"));
        assertTrue(jira.host.data.isMember("groups-old", "jira-core-users"));
        String report = mailsTo(jira, "groups-report@example.com").get(0);
        assertTrue(report.contains("groups-old"), report);
        // The read-only directory's user is listed in the report as well.
        assertTrue(report.contains("erin"), "the read-only directory's user is tried too: " + report);
    }
}
