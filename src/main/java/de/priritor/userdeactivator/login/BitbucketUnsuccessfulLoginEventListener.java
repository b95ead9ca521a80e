/*
 * Feeds Bitbucket authentication failures into the shared inactive-user handling by passing on the
 * user name of each failed attempt.
 */
package de.priritor.userdeactivator.login;

import com.atlassian.bitbucket.event.auth.AuthenticationFailureEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.userdeactivator.lastactivity.UserLastActivityCache;

import jakarta.inject.Inject;

/**
 * Registered as a component only in Bitbucket, so the Bitbucket event class is needed only there.
 */
@BitbucketComponent
public class BitbucketUnsuccessfulLoginEventListener extends BaseUnsuccessfulLoginEventListener {

    /**
     * The event publisher is imported from the host application; the base constructor registers
     * this instance with it.
     */
    @Inject
    public BitbucketUnsuccessfulLoginEventListener(@ComponentImport EventPublisher eventPublisher, AtlasUserAdapter atlasUserAdapter,
        UserLastActivityCache lastActivityCache) {
        super(eventPublisher, atlasUserAdapter, lastActivityCache);
    }

    /**
     * Records a failed login attempt of an inactive user.
     * 
     * @param event the published authentication failure
     */
    @EventListener
    public void listen(AuthenticationFailureEvent event) {
        processInactiveUserLoginAttemptEvent(event.getUsername());
    }

}
