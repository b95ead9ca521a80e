/*
 * Base for jobs that page through users and build a property map for each. It passes the component
 * provider's result manager to AbstractJob, exposes the pagination values to subclasses and routes
 * property collection to UserPropertiesUtil with the stored provider.
 */
package de.priritor.userdeactivator.rest.ui.job;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.userdeactivator.provider.ComponentProvider;
import de.priritor.userdeactivator.rest.ui.UserPropertiesUtil;
import de.priritor.userdeactivator.rest.ui.endpoint.Pagination;

import java.time.Period;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;

public abstract class UserPropertyAwareAbstractJob extends AbstractJob {
    private final ComponentProvider cp;
    private final Pagination pagination;

    protected UserPropertyAwareAbstractJob(ComponentProvider componentProvider, Pagination pagination) {
        // The result manager comes from the same provider that is kept in cp.
        super(componentProvider.ip.resultManager);
        this.cp = componentProvider;
        this.pagination = pagination;
    }

    protected int getOffset() {
        return pagination.getOffset();
    }

    protected int getLimit() {
        return pagination.getLimit();
    }

    protected boolean isSortAscending() {
        return pagination.isSortAscending();
    }

    protected Optional<Map<String, Object>> collectProperties(AtlasUser user, Period lastActivity, boolean filterTimeSinceLastActivityByLogin) {
        // Passes null login attempt timestamps; the four-argument form takes them explicitly.
        return collectProperties(user, lastActivity, null, filterTimeSinceLastActivityByLogin);
    }

    protected Optional<Map<String, Object>> collectProperties(AtlasUser user, Period lastActivity, SortedSet<Long> loginAttemptTimestamps, boolean filterTimeSinceLastActivityByLogin) {
        // Whatever Optional UserPropertiesUtil returns is passed back unchanged.
        return UserPropertiesUtil.collectProperties(user, cp, lastActivity, loginAttemptTimestamps, filterTimeSinceLastActivityByLogin);
    }

    @SuppressWarnings("unused")
    protected Optional<Map<String, Object>> collectPropertiesForNewDummyUser() {
        return UserPropertiesUtil.collectPropertiesForNewDummyUser();
    }

    protected ComponentProvider getComponentProvider() {
        return cp;
    }
}
