/*
 * Detects failed Jira logins indirectly. It listens for stored user attributes and, when any of
 * the three failed-login attributes was written, passes the user's name to the shared
 * inactive-user handling. Other attribute updates return early, and events without a user are
 * ignored.
 */
package de.priritor.userdeactivator.login;

import com.atlassian.crowd.event.user.UserAttributeStoredEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.userdeactivator.lastactivity.UserLastActivityCache;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@JiraComponent
public class JiraUnsuccessfulLoginEventListener extends BaseUnsuccessfulLoginEventListener {

    private static final String ATTRIBUTE_1 = "login.lastFailedLoginMillis";
    private static final String ATTRIBUTE_2 = "login.currentFailedCount";
    private static final String ATTRIBUTE_3 = "login.totalFailedCount";

    /**
     * Immutable set of the watched names. disjoint is true only when none of them was stored, so
     * an update touching just login.currentFailedCount still passes.
     */
    private static final Set<String> attributes = Stream.of(ATTRIBUTE_1, ATTRIBUTE_2, ATTRIBUTE_3)
        .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));

    @Inject
    public JiraUnsuccessfulLoginEventListener(@ComponentImport EventPublisher eventPublisher, AtlasUserAdapter atlasUserAdapter,
        UserLastActivityCache lastActivityCache) {
        super(eventPublisher, atlasUserAdapter, lastActivityCache);
    }

    @EventListener
    public void listen(UserAttributeStoredEvent event) {
        // only failed-login attribute updates are of interest
        if (Collections.disjoint(attributes, event.getAttributeNames())) {
            return;
        }

        // The base class checks the name for null and blank, but the user object itself must be
        // checked here before getName.
        if (event.getUser() != null) {
            processInactiveUserLoginAttemptEvent(event.getUser()
                .getName());
        }

    }

}
