/*
 * Shared base for product-specific listeners that record failed logins of disabled accounts. Each
 * subclass receives its product's failure event, extracts a user name and calls
 * processInactiveUserLoginAttemptEvent. That method looks the user up and stores a failed attempt
 * in the last-activity cache only when the account exists and is inactive. Registration with the
 * event publisher happens in the constructor and is undone in destroy when the bean is disposed.
 */
package de.priritor.userdeactivator.login;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.userdeactivator.lastactivity.UserLastActivityCache;

import jakarta.annotation.Nullable;

import java.util.Optional;

import org.springframework.beans.factory.DisposableBean;

/**
 * listens to unsuccessful logins by inactive users
 */
public class BaseUnsuccessfulLoginEventListener implements DisposableBean {

    private final EventPublisher eventPublisher;
    private final AtlasUserAdapter atlasUserAdapter;
    private final UserLastActivityCache lastActivityCache;

    protected BaseUnsuccessfulLoginEventListener(EventPublisher eventPublisher, AtlasUserAdapter atlasUserAdapter,
        UserLastActivityCache lastActivityCache) {
        this.eventPublisher = eventPublisher;
        this.atlasUserAdapter = atlasUserAdapter;
        this.lastActivityCache = lastActivityCache;

        eventPublisher.register(this);
    }

    @Override
    public final void destroy() {
        eventPublisher.unregister(this);
    }

    protected void processInactiveUserLoginAttemptEvent(@Nullable String userName) {
        // Null, empty and whitespace-only names end here before any user lookup.
        if (userName == null || userName.trim().isEmpty()) {
            return;
        }

        // The key attribute lookup yields a nested Optional, which orElse flattens; an active
        // user, an unknown name or a user without a key attribute all end with nothing stored.
        this.atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", userName, -1L))
            .getResultingUser()
            .filter(user -> !user.isActive())
            .map(user -> user.get("ATTR_USER_KEY"))
            .orElse(Optional.empty())
            .map(UserKey::new)
            .ifPresent(lastActivityCache::storeFailedLoginAttemptForDisabledUser);
        // if the user can not be determined, we store no entry as we do not know about
        // the user and whether the account is active or inactive
    }

}
