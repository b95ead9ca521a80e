/*
 * Helpers the job tests call to run a host and observe it. start writes a changed copy of the
 * sample host data into a fresh temporary home before the host is built on it. licensed,
 * configure, runNow and addUser then act on that running host, while outbox, mailsTo, await and
 * LogCapture read what its jobs produced. The plugin licence and System.err belong to the whole
 * process, so licensed restores the licence in finally and LogCapture restores System.err in
 * close. JSON is the one mapper all helpers share.
 */
package de.priritor.userdeactivator.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import standin.HostData;
import standin.RunningHost;
import standin.common.StandInSchedulerService;
import standin.upm.StandInPluginLicenseManager;
import standin.upm.TestPluginLicense;

import com.atlassian.upm.api.license.entity.LicenseType;
import java.time.ZonedDateTime;

import com.atlassian.scheduler.SchedulerService;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** What the job tests share: the plugin's configuration over REST, the outbox, the host log and the scheduler. */
final class JobSupport {
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * REST path of the plugin's configuration, resolved against a host through host.rest.
     */
    static final String CONFIG = "/reconfigure/config/userdeactivator";

    private JobSupport() {
    }

    /** Starts a host on the sample data as changed by the caller. */
    static RunningHost start(String product, Consumer<ObjectNode> dataChange) throws Exception {
        // A fresh directory per call, so hosts started by different tests never share a home or an
        // outbox.
        Path home = Files.createTempDirectory("standin-test-" + product);
        // A relative path, so the tests must run with the project directory as working directory.
        ObjectNode data = (ObjectNode) JSON.readTree(Path.of("stubs/sample-host.json").toFile());
        dataChange.accept(data);
        // Written before the RunningHost is built, so the host reads the caller's changes from its
        // first start.
        JSON.writeValue(home.resolve("host.json").toFile(), data);
        return new RunningHost(product, home);
    }

    static void licensed(ThrowingRunnable body) throws Exception {
        try {
            // A commercial licence for 50 users that runs out 30 days from now.
            StandInPluginLicenseManager.installLicenseForTest(new TestPluginLicense(LicenseType.COMMERCIAL, 50, false,
                    ZonedDateTime.now().plusDays(30), null, null, null));
            body.run();
        } finally {
            // The licence manager is static state, so the licence is removed even when the body
            // fails, and later tests start unlicensed.
            StandInPluginLicenseManager.uninstallForTest();
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Loads the configuration over REST as admin, lets the caller change it and saves it with PUT. */
    static JsonNode configure(RunningHost host, Consumer<ObjectNode> change) throws Exception {
        // The change is applied to the whole configuration as GET returned it, so PUT sends back
        // every field the caller left alone.
        ObjectNode config = (ObjectNode) JSON.readTree(host.get(host.rest(CONFIG), "admin").body());
        change.accept(config);
        HttpResponse<String> saved = host.send("PUT", host.rest(CONFIG), "admin", JSON.writeValueAsString(config));
        // The response body is the failure message, so a rejected save shows the server's reason.
        assertEquals(200, saved.statusCode(), saved.body());
        // The configuration as the server saved it, taken from the response's config field; null
        // if that field is absent.
        return JSON.readTree(saved.body()).get("config");
    }

    static int runNow(RunningHost host, String jobIdPart) {
        // The cast requires the host's SchedulerService to be a StandInSchedulerService; the job
        // is picked by part of its id, and runNow's result is passed on.
        return ((StandInSchedulerService) host.host.service(SchedulerService.class)).runNow(jobIdPart);
    }

    /** The messages in the outbox, oldest first. */
    static List<String> outbox(RunningHost host) {
        Path outbox = host.home.resolve("outbox");
        // No directory yet means nothing was sent, which yields an empty list instead of an error.
        if (!Files.isDirectory(outbox)) {
            return List.of();
        }
        // Files.list keeps the directory open until its stream is closed, hence
        // try-with-resources.
        try (Stream<Path> files = Files.list(outbox)) {
            // Sorted by path, that is, by file name. A read failure is rethrown unchecked because
            // the lambda cannot throw IOException.
            return files.sorted().map(f -> {
                try {
                    return Files.readString(f);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static List<String> mailsTo(RunningHost host, String address) {
        // The trailing newline makes the address match the whole header line, so an address that
        // is a prefix of another does not match the longer one's header; a header ending in
        // carriage return and newline would not match.
        return outbox(host).stream().filter(m -> m.contains("To: " + address + "\n")).toList();
    }

    /** A user added to the host's internal directory, with an optional last-activity attribute. */
    static HostData.User addUser(RunningHost host, String name, Long lastActivityMillis, String... groups) {
        HostData.User user = new HostData.User();
        user.name = name;
        // The key is the name with a "k-" prefix, and the password equals the name.
        user.key = "k-" + name;
        user.displayName = name;
        user.email = name + "@example.com";
        user.password = name;
        if (lastActivityMillis != null) {
            // Stored as a mutable one-element list holding the millis in decimal; with null the
            // user gets no activity attribute at all.
            user.attributes.put("lastActivityMillis", new ArrayList<>(List.of(Long.toString(lastActivityMillis))));
        }
        // The running host's threads use the same data, so the user list is changed under its
        // lock.
        synchronized (host.host.data) {
            host.host.data.users.add(user);
        }
        for (String group : groups) {
            // One membership per group, added after the user exists; with no groups none are
            // added.
            host.host.data.addMembership(name, group);
        }
        return user;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 15 seconds; a condition that is already true returns at
        // once without sleeping.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Copies what is written to System.err (where the host logs) while open. */
    static final class LogCapture implements AutoCloseable {
        /**
         * Taken at construction, so close restores whatever stream was installed before, including
         * an earlier capture.
         */
        private final PrintStream original = System.err;
        private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

        LogCapture() {
            OutputStream tee = new OutputStream() {
                @Override
                public void write(int b) {
                    // Each byte goes to the original stream first, so the log still appears while
                    // it is copied.
                    original.write(b);
                    // Host threads may write while text() reads, so both sides lock the buffer.
                    synchronized (copy) {
                        copy.write(b);
                    }
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    original.write(b, off, len);
                    synchronized (copy) {
                        copy.write(b, off, len);
                    }
                }
            };
            // Auto-flush is on, and UTF-8 matches the charset text() decodes with.
            System.setErr(new PrintStream(tee, true, StandardCharsets.UTF_8));
        }

        String text() {
            synchronized (copy) {
                return copy.toString(StandardCharsets.UTF_8);
            }
        }

        @Override
        public void close() {
            // Without close, System.err stays redirected for the rest of the run, so open the
            // capture in try-with-resources.
            System.setErr(original);
        }
    }
}
