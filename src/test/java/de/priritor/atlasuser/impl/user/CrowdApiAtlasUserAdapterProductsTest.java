/*
 * Runs the same checks against a RunningHost for each of four products; each parameterized run
 * starts its own host and closes it through try-with-resources. On every product the directory
 * adapter must list directories 1 and 2, and a user key must lead back to admin with the system
 * administrator flag. Group and last-activity searches must give the same names on every product,
 * and an update of a user in directory 2 must fail without changing that user.
 */
package de.priritor.atlasuser.impl.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.impl.SimpleCancelHandle;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.RunningHost;

/** The host starts on each product with the user and directory adapters wired over its directory. */
class CrowdApiAtlasUserAdapterProductsTest {

    /**
     * Reads the first page of at most ten users sorted by name; an empty Optional shows as <gone>,
     * so the list keeps one entry per hit.
     */
    private static List<String> names(CrowdApiAtlasUserAdapter adapter, SearchFilter filter) throws Exception {
        return adapter.search(filter, SortBy.name(), new SimpleCancelHandle()).retrievePage(0, 10).stream()
                .map(u -> u.map(AtlasUser::getName).orElse("<gone>")).collect(Collectors.toList());
    }

    @ParameterizedTest
    @ValueSource(strings = {"jira", "confluence", "bitbucket", "bamboo"})
    void adapterReadsAndSearchesTheHostsUsers(String product) throws Exception {
        // Each product gets its own host, which is closed at the end of the run even when an
        // assertion fails.
        try (RunningHost host = new RunningHost(product)) {
            CrowdApiAtlasUserAdapter adapter = host.standIn.context().getBean(CrowdApiAtlasUserAdapter.class);
            DirectoryAdapter directories = host.standIn.context().getBean(DirectoryAdapter.class);
            // Directory ids are compared in the order the adapter lists them.
            assertEquals(List.of(1L, 2L), directories.getDirectories().stream().map(d -> d.getId()).collect(Collectors.toList()));

            // the product's own user key of admin leads back to admin, a system administrator
            String adminKey = host.host.data.user("admin").orElseThrow().getKey();
            AtlasUserResult admin = adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_USER_KEY", adminKey, -1L));
            // The whole result is the failure message, so a failed lookup shows its error type and
            // messages.
            assertTrue(admin.isSuccess(), admin.toString());
            AtlasUser user = admin.getResultingUser().orElseThrow();
            assertEquals("admin", user.getName());
            assertEquals(Optional.of(adminKey), user.get("ATTR_USER_KEY"));
            // Attribute values come back as strings, so the flag is compared as "true".
            assertEquals(Optional.of("true"), user.get("ATTR_IS_SYSADMIN"));

            assertEquals(List.of("bob", "carol"), names(adapter, SearchFilter.builder().inGroups("optimized-users").build()));
            // bob and erin last logged in 2021
            assertEquals(List.of("bob", "erin"), names(adapter, SearchFilter.builder().lastKnownActivityBefore(1640995200000L).build()));

            // erin lives in the read-only LDAP directory: her deactivation fails and changes nothing
            AtlasUser erin = adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "erin", -1L)).getResultingUser().orElseThrow();
            // The update both drops the e-mail and deactivates, and it must fail as a whole with
            // OPERATION_FAILED.
            AtlasUserResult failed = adapter.update(erin.newBuilder().without("ATTR_EMAIL").active(false).build());
            assertFalse(failed.isSuccess());
            assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED, failed.getErrorType());
            // The host's own record in directory 2 is read directly, not through the adapter, so
            // the check sees what is actually stored.
            assertTrue(host.host.data.user(2, "erin").orElseThrow().active);
        }
    }
}
