package de.priritor.userdeactivator.configuration.cluster.confluence;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.spring.container.ContainerManager;

import de.priritor.userdeactivator.configuration.cluster.AbstractClusterNotificator;

import jakarta.annotation.Nonnull;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Confluence bean registered as "clusterNotificator"; the configuration service receives it
 * through its ClusterNotificator constructor parameter.
 */
@ConfluenceComponent(value = "clusterNotificator")
public class ConfluenceClusterNotificator extends AbstractClusterNotificator
        implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ConfluenceClusterNotificator.class);
    private final EventPublisher eventPublisher;

    public ConfluenceClusterNotificator() {
        // Looked up from the container rather than injected, so this constructor must run only
        // once the container can supply "eventPublisher"; a null result fails at the register call
        // below.
        this.eventPublisher = (EventPublisher) ContainerManager.getComponent("eventPublisher");

        // Register this listener with the event publisher

        eventPublisher.register(this);
        log.debug("Initialized ConfluenceClusterNotificator {}", this);
    }

    @Override
    public void send(String message) {
        ConfluenceLicenseOptimizerConfigurationUpdatedEvent event =
                new ConfluenceLicenseOptimizerConfigurationUpdatedEvent(this, message);

        eventPublisher.publish(event);
    }

    /**
     * Extract the event of type {@link ConfluenceLicenseOptimizerConfigurationUpdatedEvent} from the
     * {@link ClusterEventWrapper}, ignoring all other types.
     * <p>
     * The method {@code getEvent} of {@link ClusterEventWrapper} is invoked by reflection.
     *
     * @param wrapper {@link ClusterEventWrapper}.
     * @return Optional of {@link ConfluenceLicenseOptimizerConfigurationUpdatedEvent},
     * in any other case empty.
     * @throws FailedToGetEventException when reflection failed.
     */
    public static Optional<ConfluenceLicenseOptimizerConfigurationUpdatedEvent> readEvent(@Nonnull final ClusterEventWrapper wrapper) {
        try {

            // getEvent is called by reflection, so a missing or changed method shows up here at
            // runtime as FailedToGetEventException, not at compile time.
            final Object eventObject = ClusterEventWrapper.class.getMethod("getEvent").invoke(wrapper);

            if (eventObject instanceof ConfluenceLicenseOptimizerConfigurationUpdatedEvent) {
                return Optional.of(
                        (ConfluenceLicenseOptimizerConfigurationUpdatedEvent) eventObject);
            }

            // A null event would throw NullPointerException on getClass, but only when trace
            // logging is enabled.
            if (log.isTraceEnabled()) {
                log.trace("Ignoring event of type {}", eventObject.getClass().getName());
            }
            return Optional.empty();
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new FailedToGetEventException(e);
        }
    }

    /**
     * Handle events from other cluster nodes, ignoring all other events.
     * <p>
     * Even as the method annotation does not limit it, the parameter limits event type to
     * {@link ClusterEventWrapper} only.
     *
     * @param wrapper {@link ClusterEventWrapper}.
     */
    @EventListener
    public void handleRemoteEvent(ClusterEventWrapper wrapper) {
        // Only configuration-updated events wrapped for cluster delivery reach the listeners; any
        // other wrapped event yields an empty Optional and is dropped.
        readEvent(wrapper).ifPresent(event -> {
            String message = event.getMessage();
            log.debug("Received ConfluenceLicenseOptimizerConfigurationUpdatedEvent with message {}, notifying listeners",
                    message);
            this.notifyListeners(message);
        });
    }

    /**
     * Handle local events.
     *
     * @param event {@link ConfluenceLicenseOptimizerConfigurationUpdatedEvent}.
     */
    @EventListener
    public void handleLocalEvent(ConfluenceLicenseOptimizerConfigurationUpdatedEvent event) {
        // Local events are ignored; only events from other nodes are forwarded to the listeners.
        log.trace("Received local event with message {}, and ignoring it.", event.getMessage());
    }

    @Override
    public void destroy() throws Exception {
        log.debug("Destroying/ unregistering {} from EventPublisher", this);
        // Without unregistering, the publisher would keep a reference to this instance and deliver
        // events to it after the bean is gone.
        eventPublisher.unregister(this);
    }

    /**
     * Exception used to wrap failure to access the method {@code getEvent} of {@link ClusterEventWrapper}.
     */
    public static class FailedToGetEventException extends RuntimeException {

        /**
         * The cause keeps the original reflection failure, including any exception thrown inside
         * getEvent.
         */
        public FailedToGetEventException(final Throwable cause) {
            super("Unable to execute method getEvent in ClusterEventWrapper", cause);
        }
    }
}
