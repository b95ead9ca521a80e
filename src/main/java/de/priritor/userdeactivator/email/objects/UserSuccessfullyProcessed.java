package de.priritor.userdeactivator.email.objects;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasuser.api.user.AtlasUser;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A user the auto-deactivation run deactivated or removed from groups, as listed in the report
 * email.
 */
public class UserSuccessfullyProcessed extends ProcessedUser {
    private final Set<String> removedGroups;

    public UserSuccessfullyProcessed(UserProfile userProfile, Optional<AtlasUser> atlasUser, AtomicLong lastActivityTs,
                                     ApplicationProperties applicationProperties, Set<String> removedGroups) {
        super(userProfile, atlasUser, lastActivityTs, applicationProperties);
        // Null means no groups. The TreeSet copy sorts in natural, case-sensitive order, so "Zeta"
        // comes before "alpha"; a null group name throws NullPointerException.
        this.removedGroups = removedGroups == null ? Collections.emptySet()
                : Collections.unmodifiableSet(new TreeSet<>(removedGroups));
    }

    /** The groups the user was removed from, sorted; empty in deactivation mode. */
    public Set<String> getRemovedGroups() {
        return removedGroups;
    }

    /** The removed groups joined with ", ". */
    public String getRemovedGroupsString() {
        // For example, {"b", "a"} gives "a, b"; no groups give "".
        return String.join(", ", removedGroups);
    }
}
