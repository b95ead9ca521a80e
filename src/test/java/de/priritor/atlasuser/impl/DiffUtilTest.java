/*
 * Checks DiffUtil.diff, which gives null when two users do not differ, and also when the first
 * user is null. Otherwise it gives a JSON object keyed by each changed attribute, with from and to
 * value arrays and null on the side where the attribute is missing. Group values appear sorted,
 * and a user found in another directory shows up as a changed reference string.
 */
package de.priritor.atlasuser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiffUtilTest {

    /**
     * Returns a new builder on each call, so every test can derive changed variants without
     * sharing state; the user is found by name in directory 1.
     */
    private static AtlasUserBuilder alice() {
        return new AtlasUserBuilder().findBy("ATTR_NAME", "alice").in(1)
                .with("ATTR_EMAIL", "alice@example.com")
                .with("ATTR_GROUPS", "jira-users", "confluence-users");
    }

    @Test
    void unchangedUsersHaveNoDiff() {
        assertNull(DiffUtil.diff(alice().build(), alice().build()));
        // an attribute without values is the same as a missing one
        assertNull(DiffUtil.diff(alice().with("ATTR_PHONE", List.of()).build(), alice().build()));
        assertNull(DiffUtil.diff(null, alice().build()));
    }

    @Test
    void changedUserShowsEachChangedAttributeFromAndTo() {
        AtlasUser initial = alice().build();
        AtlasUser resulting = alice().active(false)
                .with("ATTR_GROUPS", "jira-users")
                .with("ATTR_LAST_LOGIN", "1700000000000")
                .without("ATTR_EMAIL")
                .build();

        JsonNode diff = DiffUtil.diff(initial, resulting);

        // Keys come out in alphabetical order; ATTR_ACTIVE appears because active(false) changed
        // the flag from true, and the groups on the from side are sorted even though the builder
        // listed them the other way round.
        assertEquals("{\"ATTR_ACTIVE\":{\"from\":[\"true\"],\"to\":[\"false\"]},"
                + "\"ATTR_EMAIL\":{\"from\":[\"alice@example.com\"],\"to\":null},"
                + "\"ATTR_GROUPS\":{\"from\":[\"confluence-users\",\"jira-users\"],\"to\":[\"jira-users\"]},"
                + "\"ATTR_LAST_LOGIN\":{\"from\":null,\"to\":[\"1700000000000\"]}}", diff.toString());

        // The reference string has the form attribute : value : directory id, so moving the user
        // to directory 2 changes only its last part.
        JsonNode moved = DiffUtil.diff(initial, alice().in(2).build());
        assertEquals("{\"reference\":{\"from\":\"ATTR_NAME : alice : 1\",\"to\":\"ATTR_NAME : alice : 2\"}}", moved.toString());
    }
}
