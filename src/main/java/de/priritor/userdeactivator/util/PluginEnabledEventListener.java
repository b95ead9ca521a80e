package de.priritor.userdeactivator.util;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import de.priritor.userdeactivator.configuration.UserDeactivatorAppProperties;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.DisposableBean;

/**
 * An abstract base class that represents an event listener for the PluginEnabledEvent.
 * Subclasses of this class should implement the {@link #processPluginEnabledEvent(PluginEnabledEvent)} method
 * to handle the event.
 *
 * The event is processed at most once, and only for the event of this app's own plugin key.
 */
public abstract class PluginEnabledEventListener implements DisposableBean {
    private final EventPublisher eventPublisher;
    private final AtomicBoolean initialized;

    /**
     * Constructs an instance of PluginEnabledEventListener with the given EventPublisher.
     * The instance is automatically registered to the provided EventPublisher.
     *
     * @param eventPublisher the EventPublisher used for event registration
     */
    protected PluginEnabledEventListener(final EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        this.initialized = new AtomicBoolean();
        // Registering in the constructor publishes this before any subclass constructor has run;
        // an event delivered that early would reach a subclass whose fields are not yet set.
        eventPublisher.register(this);
    }

    /**
     * Event listener method for initialization after the plugin is enabled.
     *
     * @param pluginEnabledEvent The {@link PluginEnabledEvent} triggered when the plugin is enabled.
     */
    @EventListener
    public final void initializeInternal(PluginEnabledEvent pluginEnabledEvent) {
        // Events from other plugins are ignored, and compareAndSet makes sure processing happens
        // at most once, even when the plugin is enabled again or events arrive concurrently.
        if (pluginEnabledEvent.getPlugin().getKey().equals(UserDeactivatorAppProperties.getProperty("pluginkey"))
                && initialized.compareAndSet(false, true)) {
            processPluginEnabledEvent(pluginEnabledEvent);
        }
    }

    @Override
    public final void destroy() {
        // Unregistering first stops new events from reaching a listener that is being torn down by
        // destroyInternal.
        eventPublisher.unregister(this);
        destroyInternal();
    }

    /**
     * Abstract method to process a PluginEnabledEvent.
     * Subclasses of {@link PluginEnabledEventListener} must implement this method
     * to handle the processing of the event.
     *
     * @param pluginEnabledEvent the {@link PluginEnabledEvent} to be processed
     */
    protected abstract void processPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent);

    /**
     * A method for performing any necessary internal cleanup or actions before the object is destroyed.
     */
    protected void destroyInternal() {

    }

    protected EventPublisher getEventPublisher() {
        return eventPublisher;
    }
}
