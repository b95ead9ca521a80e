/*
 * Provides the template for group membership work on a platform with its own user type U and group
 * type G. The public add and remove methods resolve the user by key and the group by name through
 * subclass hooks. If either lookup yields null, they log at debug level and return false; only
 * then do they hand the resolved objects to the subclass's protected add or remove. Group creation
 * trims the name, checks whether the group exists, and only then attempts creation.
 */
package de.priritor.userdeactivator.rest.ui.helper;

import com.atlassian.sal.api.user.UserKey;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GroupHelper<U, G> {

    private static final Logger log = LoggerFactory.getLogger(GroupHelper.class);

    /**
     * Final, so every subclass goes through the same null checks before its own addToGroup runs.
     */
    public final boolean addToGroup(@NotNull final UserKey userKey, @NotNull final String groupName) {
        final U user = getUserInstance(userKey);

        if (user == null) {
            log.debug("Unable to retrieve the user instance. User key: {}", userKey);
            return false;
        }

        final G group = getGroupInstance(groupName);

        if (group == null) {
            log.debug("Unable to retrieve the group instance. Group name: {}", groupName);
            return false;
        }

        return addToGroup(user, group);
    }

    protected abstract boolean addToGroup(U user, G group);

    public final boolean removeFromGroup(@NotNull final UserKey userKey, @NotNull final String groupName) {
        final U user = getUserInstance(userKey);

        if (user == null) {
            log.debug("Unable to retrieve the user instance. User key: {}", userKey);
            return false;
        }

        final G group = getGroupInstance(groupName);

        if (group == null) {
            log.debug("Unable to retrieve the group instance. Group name: {}", groupName);
            return false;
        }

        return removeFromGroup(user, group);
    }

    protected abstract boolean removeFromGroup(U user, G group);

    public final Optional<Boolean> createGroup(@NotNull String groupName) {
        // The name is trimmed before both the existence check and creation, so " team " and "team"
        // are treated as the same group.
        groupName = groupName.trim();

        // Empty means the group already existed and nothing was attempted. A present value carries
        // the creation result, for example Optional.of(false) when creation failed.
        return checkGroupExistence(groupName) ? Optional.empty() : Optional.of(tryToCreateGroup(groupName));
    }

    public abstract boolean checkGroupExistence(String name);

    public abstract boolean isUserInGroup(@NotNull UserKey userKey, @NotNull String groupName);

    public abstract boolean isUserInOneOfGroups(@NotNull UserKey userKey, @NotNull List<String> groupNames);

    protected abstract boolean tryToCreateGroup(String groupName);

    protected abstract U getUserInstance(final UserKey userKey);

    protected abstract G getGroupInstance(final String groupName);
}
