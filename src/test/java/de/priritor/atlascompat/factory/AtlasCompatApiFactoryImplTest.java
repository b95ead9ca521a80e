/*
 * Checks that the compat API factory, taken from each running host's context, recognizes the host
 * product and hands out Jira APIs only on Jira. Two RunningHost instances are started once for the
 * class and closed after all tests. The Jira test takes an application out of the shared host data
 * under the data object's monitor and puts it back in a finally block, so the other tests still
 * see it. The version test does not use the wired factory: it builds one over
 * ApplicationProperties that copy the Jira host except for the reported version.
 */
package de.priritor.atlascompat.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraPlatformApi;
import de.priritor.atlascompat.jira73.JiraPlatform73Api;
import de.priritor.atlascompat.jira8.JiraPlatform8Api;
import de.priritor.atlascompat.jira8.JiraServiceDesk4Api;

import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostData;
import standin.RunningHost;

class AtlasCompatApiFactoryImplTest {

    /**
     * Both hosts are set once in start, shared by every test and closed in stop.
     */
    private static RunningHost confluence;
    private static RunningHost jira;

    @BeforeAll
    static void start() throws Exception {
        confluence = new RunningHost("confluence");
        // started last, so Jira's components are the ones the compat APIs look up
        jira = new RunningHost("jira");
    }

    @AfterAll
    static void stop() {
        // A field stays null if start threw before assigning it; the checks keep stop from adding
        // a NullPointerException on top of that error.
        if (jira != null) {
            jira.close();
        }
        if (confluence != null) {
            confluence.close();
        }
    }

    @Test
    void confluenceIsDetectedAndGetsNoJiraApis() {
        AtlasCompatApiFactory factory = confluence.standIn.context().getBean(AtlasCompatApiFactory.class);

        assertTrue(factory.isConfluencePlatform());
        // One combined check: if any other platform flag is true, the assertion fails.
        assertFalse(factory.isJiraPlatform() || factory.isBitbucketPlatform() || factory.isBambooPlatform());
        assertEquals(Optional.empty(), factory.getJiraPlatformApi());
        assertEquals(Optional.empty(), factory.getJiraServiceDeskApi());
    }

    @Test
    void jiraGetsPlatformAndServiceDeskApisThatWorkOnTheHost() throws Exception {
        AtlasCompatApiFactory factory = jira.standIn.context().getBean(AtlasCompatApiFactory.class);
        assertTrue(factory.isJiraPlatform());
        assertFalse(factory.isConfluencePlatform());

        // orElseThrow fails the test with NoSuchElementException if Jira gets no platform API at
        // all.
        JiraPlatformApi platform = factory.getJiraPlatformApi().orElseThrow();
        assertEquals(JiraPlatform8Api.class, platform.getClass());
        // The cache is flushed before counting, so the count below is taken after the flush rather
        // than from whatever an earlier call left.
        platform.flushBillableUsersCache();
        // active users with a Jira application: admin, alice, bob, erin
        assertEquals(4, platform.getTotalBillableUsers());
        // An installed application reports the same version as the platform itself, while an
        // unknown application key gives an empty Optional rather than an error.
        assertEquals(Optional.of(factory.getPlatformApplicationVersion()), platform.getApplicationVersion("jira-servicedesk"));
        assertEquals(Optional.empty(), platform.getApplicationVersion("jira-unknown"));

        assertEquals(JiraServiceDesk4Api.class, factory.getJiraServiceDeskApi().orElseThrow().getClass());
        // A made-up organization name must come back as absent rather than raising an error.
        assertFalse(factory.getJiraServiceDeskApi().orElseThrow().isOrganizationPresent("no such organization", "1"));

        // without Jira Service Management installed there is no Service Desk API
        HostData data = jira.host.data;
        HostData.Application serviceDesk = data.application("jira-servicedesk").orElseThrow();
        // Both the removal and the restore hold the data object's monitor, so code that locks on
        // it sees the list either with or without the application, never mid-change.
        synchronized (data) {
            data.applications.remove(serviceDesk);
        }
        // The finally block puts the application back even when the assertion fails, because the
        // host data is shared with the other tests of this class.
        try {
            assertEquals(Optional.empty(), factory.getJiraServiceDeskApi());
        } finally {
            synchronized (data) {
                data.applications.add(serviceDesk);
            }
        }
    }

    @Test
    void jiraVersionChoosesThePlatformApi() {
        // The four versions probe the bounds: 7.2.1 just below the 7.3 API, 7.3.0 at its start,
        // 11.0.1 still on the version-8 API and 12.0.0 beyond both, which gives no API.
        assertEquals(Optional.empty(), platformApiClassOn("7.2.1"));
        assertEquals(Optional.of(JiraPlatform73Api.class), platformApiClassOn("7.3.0"));
        assertEquals(Optional.of(JiraPlatform8Api.class), platformApiClassOn("11.0.1"));
        assertEquals(Optional.empty(), platformApiClassOn("12.0.0"));
    }

    /** The platform API the factory picks when the running Jira host reports this version. */
    private static Optional<Class<?>> platformApiClassOn(String version) {
        // Every property except the version is taken from the running Jira host, so the version is
        // the only thing that differs.
        ApplicationProperties hostProperties = jira.host.service(ApplicationProperties.class);
        ApplicationProperties properties = new ApplicationProperties() {
            @Override
            public String getBaseUrl(UrlMode urlMode) {
                return hostProperties.getBaseUrl(urlMode);
            }

            @Override
            public String getDisplayName() {
                return hostProperties.getDisplayName();
            }

            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public String getPlatformId() {
                return hostProperties.getPlatformId();
            }
        };
        // A new factory is built for each call instead of the context's bean, so it reads the
        // overridden version; only the class of the chosen API is compared.
        return new AtlasCompatApiFactoryImpl(properties).getJiraPlatformApi().map(api -> api.getClass());
    }
}
