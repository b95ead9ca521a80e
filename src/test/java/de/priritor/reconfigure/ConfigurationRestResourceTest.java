/*
 * Drives the configuration REST endpoints of a Jira RunningHost over HTTP, mostly as the admin
 * user, and checks the JSON bodies with Jackson. Most tests share one host for the class, so a
 * configuration saved by one test stays stored for the others. The statistics test sets its flag
 * back in a finally block, and the restart test uses hosts of its own over a new home directory.
 * An invalid save gets 409 and changes nothing, a valid save is read back, rescheduled and kept
 * across a restart, and a non-administrator gets 403.
 */
package de.priritor.reconfigure;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.RunningHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The configuration UI's REST (/reconfigure/..., /cronexpression/...) on Jira, as a system administrator. */
class ConfigurationRestResourceTest {

    /**
     * Shared by all tests, only to parse response bodies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /** The user deactivator's one configuration page; the service serves every uiPath alike. */
    private static final String UI = "userDeactivator";

    private static RunningHost jira;

    @BeforeAll
    static void start() throws Exception {
        jira = new RunningHost("jira");
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    /**
     * Fails with the body as message unless the status is 200, then parses the body, so each call
     * site gets the check and the JSON in one step.
     */
    private static JsonNode ok(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /**
     * Fetches the stored configuration of the page as admin; the cast needs the endpoint to answer
     * with a JSON object.
     */
    private static ObjectNode storedConfig(RunningHost host) throws Exception {
        return (ObjectNode) ok(host.get(host.rest("/reconfigure/config/" + UI), "admin"));
    }

    /**
     * Collects one field of every array element as text; an element without that field makes get
     * return null, and asText then throws a NullPointerException.
     */
    private static List<String> texts(JsonNode array, String field) {
        List<String> texts = new ArrayList<>();
        array.forEach(node -> texts.add(node.get(field).asText()));
        return texts;
    }

    @Test
    void theFrontendDtoCarriesTheConfigurationTheLicenceAndTheHostsChoices() throws Exception {
        // The DTO bundles the configuration, its validation result, the licence state, selection
        // lists and frontend state; the host has no licence here.
        JsonNode dto = ok(jira.get(jira.rest("/reconfigure/frontenddto/" + UI), "admin"));

        assertEquals("DISABLE", dto.at("/config/autoDeactivateConfiguration/deactivationMode").asText());
        // Per-application settings are keyed by application key and setting name joined with an
        // underscore, as in jira-software_licenseBuffer.
        assertEquals(5, dto.at("/config/licenseOptimizerConfiguration/jira-software_licenseBuffer").asInt());
        assertTrue(dto.at("/validationResult/valid").asBoolean());
        assertFalse(dto.at("/licenseState/licensed").asBoolean());
        assertTrue(texts(dto.at("/selectionLists/applicationKeys"), "value").contains("jira-software"));
        // Any comes first, followed by the host's two directories.
        assertEquals(List.of("Any", "Internal Directory", "Company LDAP"),
                texts(dto.at("/frontendState/directories"), "label"));
        assertTrue(dto.at("/frontendState/licenseOptimizerSupport").asBoolean());
    }

    @Test
    void validateReportsErrorsWithoutSaving() throws Exception {
        // Starts from the DTO's current configuration, so the validated body is complete and valid
        // before one field is spoiled.
        ObjectNode config = (ObjectNode) ok(jira.get(jira.rest("/reconfigure/frontenddto/" + UI), "admin")).get("config");
        JsonNode valid = ok(jira.send("POST", jira.rest("/reconfigure/validate/" + UI), "admin", config.toString()));
        assertTrue(valid.get("valid").asBoolean());

        ((ObjectNode) config.get("licenseOptimizerConfiguration")).put("jira-software_licenseBuffer", 2000);
        JsonNode invalid = ok(jira.send("POST", jira.rest("/reconfigure/validate/" + UI), "admin", config.toString()));
        assertFalse(invalid.get("valid").asBoolean());
        assertFalse(invalid.at("/map/licenseOptimizerConfiguration/map/jira-software_licenseBuffer/valid").asBoolean());
        // Reading the DTO again still shows 5, so validate stores nothing it checks.
        assertEquals(5, ok(jira.get(jira.rest("/reconfigure/frontenddto/" + UI), "admin"))
                .at("/config/licenseOptimizerConfiguration/jira-software_licenseBuffer").asInt());

        // Truncated JSON cannot be parsed and yields 400, which differs from the 409 that a
        // parsable but invalid save gets.
        assertEquals(400, jira.send("POST", jira.rest("/reconfigure/validate/" + UI), "admin", "{\"autoDeactivateConfiguration\":")
                .statusCode());
    }

    @Test
    void aSavedConfigurationIsReadBackAndReschedulesAutoDeactivation() throws Exception {
        ObjectNode config = storedConfig(jira);
        ObjectNode auto = (ObjectNode) config.get("autoDeactivateConfiguration");
        // putArray replaces any existing exclusion groups with a new array that holds one group.
        auto.putArray("exclusionGroups").add("never-deactivate");
        auto.put("cronExpression", "0 30 4 * * ?");

        // A valid PUT answers with the stored configuration and its validation result.
        JsonNode saved = ok(jira.send("PUT", jira.rest("/reconfigure/config/" + UI), "admin", config.toString()));
        assertTrue(saved.at("/validationResult/valid").asBoolean());
        assertEquals("never-deactivate", saved.at("/config/autoDeactivateConfiguration/exclusionGroups/0").asText());

        JsonNode readBack = storedConfig(jira).get("autoDeactivateConfiguration");
        assertEquals("never-deactivate", readBack.at("/exclusionGroups/0").asText());
        assertEquals("0 30 4 * * ?", readBack.get("cronExpression").asText());

        // Reads the host scheduler's jobs for the deactivator's runner key and keeps those whose
        // text names the auto-deactivation job; exactly one must remain, and it must carry the new
        // cron expression.
        List<String> autoDeactivationJobs = jira.host.service(SchedulerService.class)
                .getJobsByJobRunnerKey(JobRunnerKey.of("de.priritor.userdeactivator.scheduler.SchedulerManager")).stream()
                .map(Object::toString).filter(job -> job.contains(":auto-deactivation:")).toList();
        assertEquals(1, autoDeactivationJobs.size(), autoDeactivationJobs.toString());
        assertTrue(autoDeactivationJobs.get(0).contains("cron '0 30 4 * * ?'"), autoDeactivationJobs.get(0));
    }

    @Test
    void anInvalidConfigurationIsRefusedWith409AndNotSaved() throws Exception {
        ObjectNode config = storedConfig(jira);
        String cronBefore = config.at("/autoDeactivateConfiguration/cronExpression").asText();
        ObjectNode auto = (ObjectNode) config.get("autoDeactivateConfiguration");
        // An active schedule with an empty cron expression is what the validation rejects, at the
        // cronExpression path checked below.
        auto.put("active", true);
        auto.put("cronExpression", "");

        HttpResponse<String> response = jira.send("PUT", jira.rest("/reconfigure/config/" + UI), "admin", config.toString());
        // The body parses, so the answer is 409 rather than 400, and the response body is the
        // validation tree.
        assertEquals(409, response.statusCode(), response.body());
        assertFalse(JSON.readTree(response.body())
                .at("/map/autoDeactivateConfiguration/map/cronExpression/valid").asBoolean());

        JsonNode stored = storedConfig(jira).get("autoDeactivateConfiguration");
        // The stored flag is still false and the cron expression is the one read before, so the
        // refused save wrote nothing.
        assertFalse(stored.get("active").asBoolean());
        assertEquals(cronBefore, stored.get("cronExpression").asText());
    }

    @Test
    void aSavedConfigurationSurvivesARestart() throws Exception {
        // Both hosts use this new home directory, so the second start reads what the first one
        // stored.
        Path home = Files.createTempDirectory("standin-test-restart");
        try (RunningHost first = new RunningHost("jira", home)) {
            ObjectNode config = storedConfig(first);
            ((ObjectNode) config.get("autoDeactivateConfiguration")).putArray("exclusionGroups").add("never-deactivate");
            // try-with-resources closes the first host before the second one starts on the same
            // home.
            ok(first.send("PUT", first.rest("/reconfigure/config/" + UI), "admin", config.toString()));
        }
        try (RunningHost again = new RunningHost("jira", home)) {
            assertEquals("never-deactivate", storedConfig(again).at("/autoDeactivateConfiguration/exclusionGroups/0").asText());
        }
    }

    @Test
    void theHeartbeatNamesTheBuildAndTheReadOnlyMode() throws Exception {
        JsonNode heartbeat = ok(jira.get(jira.rest("/reconfigure/heartbeat/" + UI), "admin"));
        // The build timestamp must parse as an ISO-8601 instant and lie in the past.
        assertTrue(Instant.parse(heartbeat.get("appBuildTimestamp").asText()).isBefore(Instant.now()));
        assertFalse(heartbeat.at("/mutableApplicationInformation/readOnlyMode").asBoolean());
    }

    @Test
    void supportInformationDescribesHostPluginAndConfiguration() throws Exception {
        JsonNode info = ok(jira.get(jira.rest("/reconfigure/supportinformation/" + UI), "admin"));
        assertEquals("JIRA", info.at("/appInfo/hostProduct").asText());
        assertEquals("de.priritor.userdeactivator", info.at("/pluginInfo/pluginKey").asText());
        // The plugin has no licence on this host, which matches licensed false in the DTO test.
        assertEquals("NONE", info.at("/pluginInfo/licenseType").asText());
        // The first entry of the plugin list names the deactivator itself.
        assertTrue(info.at("/systemInfo/plugins/0").asText().contains("de.priritor.userdeactivator"));
        assertEquals("DISABLE", info.at("/userDeactivatorConfiguration/autoDeactivateConfiguration/deactivationMode").asText());
    }

    @Test
    void improvementDataPreviewsTheSavedConfigurationsFeaturesAndSendsNothingWithoutConsent() throws Exception {
        // Without a preview level the endpoint answers with JSON null.
        assertTrue(ok(jira.get(jira.rest("/reconfigure/improvementData/" + UI), "admin")).isNull());
        String preview = jira.rest("/reconfigure/improvementData/" + UI + "?previewConsentLevel=1");
        JsonNode before = ok(jira.get(preview, "admin"));
        assertEquals(1, before.get("consentLevel").asInt());
        assertEquals("DISABLE", before.at("/data/deactivationMode").asText());
        // The current flag is read first, so the test can flip it and restore it whatever its
        // starting value.
        boolean statistics = before.at("/data/statisticsJobEnabled").asBoolean();

        ObjectNode config = storedConfig(jira);
        // The flag is a top-level key of the stored configuration, isStatisticsJobEnabled, and
        // appears in the preview as statisticsJobEnabled; put returns the node, so the flipped
        // configuration is sent directly.
        ok(jira.send("PUT", jira.rest("/reconfigure/config/" + UI), "admin",
                config.put("isStatisticsJobEnabled", !statistics).toString()));
        try {
            // The preview reflects the newly saved configuration; the finally block saves the
            // original value again for the other tests.
            assertEquals(!statistics, ok(jira.get(preview, "admin")).at("/data/statisticsJobEnabled").asBoolean());
        } finally {
            ok(jira.send("PUT", jira.rest("/reconfigure/config/" + UI), "admin",
                    config.put("isStatisticsJobEnabled", statistics).toString()));
        }
    }

    @Test
    void frontendDefinitionFragmentsAreServedWithTheirIncludes() throws Exception {
        JsonNode root = ok(jira.get(jira.rest("/reconfigure/frontenddefinitionfragment/" + UI + "/userDeactivator.json"), "admin"));
        assertEquals("autoDeactivation", root.at("/tabs/0/id").asText());
        // An unknown fragment name gives 404.
        assertEquals(404, jira.get(jira.rest("/reconfigure/frontenddefinitionfragment/" + UI + "/missing.json"), "admin").statusCode());
    }

    @Test
    void aNonAdministratorCanNeitherSaveNorAskTheNextRun() throws Exception {
        ObjectNode config = storedConfig(jira);
        ((ObjectNode) config.get("autoDeactivateConfiguration")).putArray("exclusionGroups").add("optimized-users");
        // alice is not a system administrator, so the save is refused with 403, and the check
        // below finds the group was not stored.
        assertEquals(403, jira.send("PUT", jira.rest("/reconfigure/config/" + UI), "alice", config.toString()).statusCode());
        assertFalse(storedConfig(jira).at("/autoDeactivateConfiguration/exclusionGroups").toString().contains("optimized-users"));

        // The next-run request is refused for her too, even with a valid expression in the body.
        assertEquals(403, jira.send("PUT", jira.rest("/cronexpression/nextrun/" + UI), "alice",
                "{\"cronExpression\":\"0 0 2 * * ?\"}").statusCode());
    }
}
