/*
 * Exercises CrowdApiAtlasUserAdapter from one Jira RunningHost shared by the whole class: filtered
 * searches, sorting and paging, reads by reference, simulated and real updates, and free seat
 * counts. Every test that changes the host data, whether through the adapter or directly, puts it
 * back in a finally block, because the other tests expect the six sample users as they were.
 * Direct changes to the user list hold the data object's monitor. Searches sort by name, so every
 * expected list is in name order.
 */
package de.priritor.atlasuser.impl.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleCancelHandle;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostData;
import standin.RunningHost;

/** The user adapter as the Jira stand-in host wires it, over the sample directory. */
class CrowdApiAtlasUserAdapterTest {

    /** 2022-01-01: after bob's and erin's last login (2021-01-01), before admin's and alice's (2025-12-12). */
    private static final long JAN_2022 = 1640995200000L;

    /**
     * Both fields are set once in start; the adapter is the bean the host wires, so it reads and
     * writes the host's live data.
     */
    private static RunningHost jira;
    private static CrowdApiAtlasUserAdapter adapter;

    @BeforeAll
    static void start() throws Exception {
        jira = new RunningHost("jira");
        adapter = jira.standIn.context().getBean(CrowdApiAtlasUserAdapter.class);
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    private static List<String> names(SearchFilter filter) throws Exception {
        // Takes up to 100 users from offset 0, more than the six sample users, so a filter's full
        // result is compared.
        return names(adapter.search(filter, SortBy.name(), new SimpleCancelHandle()).retrievePage(0, 100));
    }

    private static List<String> names(List<Optional<AtlasUser>> users) {
        // An empty Optional becomes <gone>, which keeps one entry per search hit.
        return users.stream().map(u -> u.map(AtlasUser::getName).orElse("<gone>")).collect(Collectors.toList());
    }

    @Test
    void searchesByGroupActivityApplicationAndText() throws Exception {
        assertEquals(List.of("bob", "carol"), names(SearchFilter.builder().inGroups("optimized-users").build()));
        // notInGroups keeps the users who are in none of the given groups; here carol and dave are
        // the two outside stash-users.
        assertEquals(List.of("carol", "dave"), names(SearchFilter.builder().notInGroups("stash-users").build()));

        // last login before / on or after 2022; users without any activity match neither
        assertEquals(List.of("bob", "erin"), names(SearchFilter.builder().lastKnownActivityBefore(JAN_2022).build()));
        assertEquals(List.of("admin", "alice"), names(SearchFilter.builder().lastKnownActivityOnOrAfter(JAN_2022).build()));
        // The three activity filters split all six users: bob and erin before, admin and alice on
        // or after, carol and dave with no activity at all.
        assertEquals(List.of("carol", "dave"), names(SearchFilter.builder().lastKnownActivityPresent(false).build()));

        // application access through the groups of the application; NO_APPLICATION is the rest
        assertEquals(List.of("admin", "alice"), names(SearchFilter.builder().applicationAccess("jira-servicedesk").build()));
        // admin and alice reach jira-servicedesk through its groups; carol and dave are the only
        // users without access to any application.
        assertEquals(List.of("carol", "dave"), names(SearchFilter.builder().applicationAccess("NO_APPLICATION").build()));

        // text in name, display name or e-mail, ignoring case; combined with the active state
        assertEquals(List.of("bob"), names(SearchFilter.builder().baseAttributesContain("BYGONE").build()));
        // Both conditions must hold: among users whose base attributes contain example.com, only
        // dave is inactive.
        assertEquals(List.of("dave"), names(SearchFilter.builder().baseAttributesContain("example.com").activityState(false).build()));

        // one directory; an unknown one is reported as such (the licence optimizer tells it by its class)
        assertEquals(List.of("erin"), names(SearchFilter.builder().directoryId(2L).build()));
        // Directory 99 does not exist, so the search throws the API's DirectoryNotFoundException
        // instead of returning an empty list.
        assertThrows(DirectoryNotFoundException.class, () -> names(SearchFilter.builder().directoryId(99L).build()));
    }

    @Test
    void searchResultIsSortedAndPaged() throws Exception {
        // An empty filter matches every user the application sees.
        UserSearchResult all = adapter.search(SearchFilter.builder().build(), SortBy.name(), new SimpleCancelHandle());
        assertEquals(6, all.size());
        assertEquals(List.of("admin", "alice"), names(all.retrievePage(0, 2)));
        assertEquals(List.of("bob", "carol"), names(all.retrievePage(2, 2)));
        // Offset 5 with page size 2 leaves only the sixth user, and offset 6 equals the size,
        // which gives an empty page rather than an error.
        assertEquals(List.of("erin"), names(all.retrievePage(5, 2)));
        assertEquals(List.of(), names(all.retrievePage(6, 2)));
        // The keys of all hits follow the name order: admin, alice, bob, carol, dave and erin
        // carry keys 1 to 6. Copying turns the returned collection into a List so it can be
        // compared.
        assertEquals(List.of("1", "2", "3", "4", "5", "6"), List.copyOf(all.getUserKeys()));
    }

    @Test
    void updatesActiveFlagSimulatedAndReal() {
        // User key 4 is carol's; reading by key gives the full user that the update is based on.
        AtlasUser carol = adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_USER_KEY", "4", -1L)).getResultingUser().orElseThrow();
        assertTrue(carol.isActive());
        // The e-mail is removed as well, but the assertions below follow only the active flag.
        AtlasUser deactivated = carol.newBuilder().without("ATTR_EMAIL").active(false).build();
        try {
            // true asks for a simulation: the result shows the would-be user while the host data
            // must stay as it was.
            AtlasUserResult simulated = adapter.update(deactivated, true);
            assertTrue(simulated.isSuccess());
            assertEquals(AtlasUserResult.Operation.UPDATED, simulated.getOperation());
            assertFalse(simulated.getResultingUser().orElseThrow().isActive());
            assertTrue(jira.host.data.user(1, "carol").orElseThrow().active, "a simulation must not write");

            AtlasUserResult real = adapter.update(deactivated);
            assertTrue(real.isSuccess());
            assertEquals(AtlasUserResult.Operation.UPDATED, real.getOperation());
            assertFalse(real.getResultingUser().orElseThrow().isActive());
            assertFalse(jira.host.data.user(1, "carol").orElseThrow().active);

            // the same update again changes nothing
            assertEquals(AtlasUserResult.Operation.NOT_MODIFIED, adapter.update(deactivated).getOperation());
        } finally {
            // carol is reactivated directly on the host data whether or not the assertions passed,
            // since the other tests expect her active.
            jira.host.data.setActive(jira.host.data.user(1, "carol").orElseThrow(), true);
        }
    }

    @Test
    void updatesAttributesSimulatedAndReal() throws Exception {
        // The host's own record of bob, whose attributes map shows what was really written.
        HostData.User bob = jira.host.data.user(1, "bob").orElseThrow();
        AtlasUser read = adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "bob", -1L)).getResultingUser().orElseThrow();
        // only the keys to change, as the reminder marker is written
        AtlasUser changed = AtlasUser.builder().findBy(read.getReference())
                .with("userdeactivator.mail.sent", "123:5")
                .with("login.lastLoginMillis") // no values: removes the attribute
                .build();
        try {
            // The simulation must report UPDATED and the would-be attributes while bob's stored
            // attributes stay unchanged.
            AtlasUserResult simulated = adapter.update(changed, true);
            assertEquals(AtlasUserResult.Operation.UPDATED, simulated.getOperation());
            AtlasUser wouldBe = simulated.getResultingUser().orElseThrow();
            assertEquals(Optional.of("123:5"), wouldBe.get("userdeactivator.mail.sent"));
            assertFalse(wouldBe.containsKey("login.lastLoginMillis"));
            assertFalse(bob.attributes.containsKey("userdeactivator.mail.sent"), "a simulation must not write");
            // The old login value is still stored, which shows the removal was only simulated.
            assertEquals(List.of("1609459200000"), bob.attributes.get("login.lastLoginMillis"));

            AtlasUserResult real = adapter.update(changed);
            assertTrue(real.isSuccess());
            assertEquals(AtlasUserResult.Operation.UPDATED, real.getOperation());
            assertEquals(List.of("123:5"), bob.attributes.get("userdeactivator.mail.sent"));
            assertFalse(bob.attributes.containsKey("login.lastLoginMillis"));
            assertTrue(jira.host.data.user(1, "bob").orElseThrow().active, "the active flag was left out of the update");

            // the last-activity flush writes by user key: one attribute set, the other removed
            adapter.updateCrowdAttributes("3", "lastActivityMillis", "42", "userdeactivator.mail.sent", null);
            assertEquals(List.of("42"), bob.attributes.get("lastActivityMillis"));
            assertFalse(bob.attributes.containsKey("userdeactivator.mail.sent"));
        } finally {
            // Puts bob back into his sample state: both written keys are removed and the original
            // login value is set again.
            jira.host.data.removeAttribute(bob, "userdeactivator.mail.sent");
            jira.host.data.removeAttribute(bob, "lastActivityMillis");
            jira.host.data.setAttribute(bob, "login.lastLoginMillis", List.of("1609459200000"));
        }
    }

    @Test
    void countsFreeSeatsOfTheHostsApplications() {
        // jira-servicedesk: 3 seats, held by admin and alice; Confluence's seats are not Jira's
        assertEquals(1, adapter.getAvailableJSMUserLicenses());
        // Jira Core has 8 free seats, and on this Jira host the Confluence count is 0.
        assertEquals(8, adapter.getAvailableJiraCoreUserLicenses());
        assertEquals(0, adapter.getAvailableConfluenceUserLicenses());
        HostData.User alice = jira.host.data.user(1, "alice").orElseThrow();
        try {
            // Deactivating alice frees her jira-servicedesk seat, so the free count rises from 1
            // to 2; the finally block reactivates her for the other tests.
            jira.host.data.setActive(alice, false);
            assertEquals(2, adapter.getAvailableJSMUserLicenses());
        } finally {
            jira.host.data.setActive(alice, true);
        }
    }

    @Test
    void referenceMatchingNoUserOrTwoUsers() {
        // A name that no user has gives a failed result with NOT_FOUND rather than an exception;
        // an unknown user key behaves the same.
        AtlasUserResult none = adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "nobody", -1L));
        assertFalse(none.isSuccess());
        assertEquals(AtlasUserResult.ErrorType.NOT_FOUND, none.getErrorType());
        assertEquals(AtlasUserResult.ErrorType.NOT_FOUND,
                adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_USER_KEY", "999", -1L)).getErrorType());

        // a second "alice" in the LDAP directory: the application sees the first one (-1), a lookup
        // across all directories (-3) matches two users
        HostData.User twin = new HostData.User();
        twin.name = "alice";
        twin.key = "7";
        twin.directoryId = 2;
        twin.password = "twin";
        // The host's user list is changed only under the data object's monitor, here and again in
        // the finally block.
        synchronized (jira.host.data) {
            jira.host.data.users.add(twin);
        }
        try {
            AtlasUserResult first = adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "alice", -1L));
            assertTrue(first.isSuccess());
            // The hit comes from directory 1, not from the twin's directory 2.
            assertEquals(1L, first.getResultingUser().orElseThrow().getReference().getDirectoryId());

            AtlasUserResult two = adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "alice", -3L));
            assertFalse(two.isSuccess());
            // With two matches the read fails as NOT_UNIQUE instead of picking one of them.
            assertEquals(AtlasUserResult.ErrorType.NOT_UNIQUE, two.getErrorType());

            // the search across all directories lists both, the application's view only the first
            assertEquals(List.of("alice", "alice"), names(SearchFilter.builder().directoryId(-3L).includedUsernames("alice").build()));
            assertEquals(List.of("alice"), names(SearchFilter.builder().includedUsernames("alice").build()));
        } catch (Exception e) {
            // The search throws checked exceptions; they are rethrown as AssertionError because
            // this test method declares none.
            throw new AssertionError(e);
        } finally {
            synchronized (jira.host.data) {
                jira.host.data.users.remove(twin);
            }
        }
    }
}
