/*
 * Runs one fresh RunningHost per CSV row, closed by try-with-resources, so no state passes between
 * products. For each product the test reads the stored configuration rows and collects the
 * scheduled job ids under the plugin's runner key. It then calls three UI endpoints as admin: the
 * frontend DTO, the application-access check with five candidate groups, and the test e-mail. The
 * e-mail is checked as a file in the host's outbox directory.
 */
package de.priritor.userdeactivator;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.userdeactivator.ao.AoUserDeactivatorConfiguration;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.RunningHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plugin's start on each product (default configuration, scheduled tasks), and the configuration UI's
 * first calls there: the frontend DTO, an application-access check and the test e-mail.
 */
class PluginStartOnEveryProductTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Job runner key the plugin's jobs are registered under; each job id is compared by its part
     * after the first colon.
     */
    private static final String RUNNER = "de.priritor.userdeactivator.scheduler.SchedulerManager";
    /**
     * All five groups are sent to every product's access check, and each product must report only
     * the one that grants its application.
     */
    private static final String ACCESS_GROUPS =
            "[\"jira-software-users\",\"confluence-users\",\"stash-users\",\"bamboo-users\",\"optimized-users\"]";

    /**
     * Columns: host product, application key sent to the check, space-separated groups expected to
     * grant access (the quoted '' is an empty string, meaning none), and whether the statistics
     * job should be scheduled.
     */
    @ParameterizedTest
    @CsvSource({
            "jira,       jira-software, jira-software-users, true",
            "confluence, conf,          confluence-users,    true",
            "bitbucket,  stash,         stash-users,         false",
            // Bamboo's application access is not modelled: no group grants it.
            "bamboo,     bamboo,        '',                  true"})
    void thePluginStartsAndTheConfigurationUiAnswers(String product, String application, String accessGroups,
                                                     boolean collectsStatistics) throws Exception {
        try (RunningHost host = new RunningHost(product)) {
            AoUserDeactivatorConfiguration[] rows = host.host.service(ActiveObjects.class).find(AoUserDeactivatorConfiguration.class);
            // A fresh start must create exactly one configuration row, and it must hold the
            // default 02:00 cron.
            assertEquals(1, rows.length);
            assertTrue(rows[0].getConfigurationJson().contains("\"cronExpression\":\"0 0 2 * * ?\""), rows[0].getConfigurationJson());

            // split(":")[1] keeps the second segment, so every job id under this runner needs a
            // colon. TreeSet makes the comparison independent of the scheduler's order.
            Set<String> tasks = host.host.service(SchedulerService.class).getJobsByJobRunnerKey(JobRunnerKey.of(RUNNER)).stream()
                    .map(job -> job.getJobId().toString().split(":")[1]).collect(Collectors.toCollection(TreeSet::new));
            Set<String> expected = new TreeSet<>(List.of("scheduler-manager-removed-jobs-check", "clean-old-rest-results",
                    "license-optimizer", "user-last-activity-cache-flush", "clean-search-result-cache", "auto-deactivation"));
            // Only the bitbucket row expects no statistics collection job.
            if (collectsStatistics) {
                expected.add("activity-statistics-collection");
            }
            assertEquals(expected, tasks);

            HttpResponse<String> dto = host.get(host.rest("/reconfigure/frontenddto/userDeactivator"), "admin");
            assertEquals(200, dto.statusCode(), dto.body());
            // at() returns a missing node for an absent path, whose asText is "", so a wrong DTO
            // shape fails as a value mismatch and not with a NullPointerException.
            assertEquals("DISABLE", JSON.readTree(dto.body()).at("/config/autoDeactivateConfiguration/deactivationMode").asText());

            HttpResponse<String> access = host.send("POST", host.rest("/ui/util/check-groups-for-app-access"), "admin",
                    "{\"application\":\"" + application + "\",\"groups\":" + ACCESS_GROUPS + "}");
            assertEquals(200, access.statusCode(), access.body());
            JsonNode granting = JSON.readTree(access.body()).at("/frontendState/groupsWithAppAccess");
            // List equality is ordered, so with several groups the response would have to keep
            // this order; an empty column expects an empty array.
            assertEquals(accessGroups.isEmpty() ? List.of() : Arrays.asList(accessGroups.split(" ")),
                    JSON.convertValue(granting, List.class));

            HttpResponse<String> mail = host.send("POST", host.rest("/ui/util/soon-to-be-deactivated-test-email"), "admin", "{}");
            assertEquals(200, mail.statusCode(), mail.body());
            // The host is fresh for each row, so the outbox must hold exactly the one test
            // message.
            try (Stream<Path> outbox = Files.list(host.home.resolve("outbox"))) {
                List<Path> messages = outbox.toList();
                assertEquals(1, messages.size());
                assertTrue(Files.readString(messages.get(0)).startsWith("To: admin@example.com"));
            }
        }
    }
}
