package de.priritor.userdeactivator.configuration.cluster.confluence;

import java.util.EventObject;

/**
 * Event the {@link ConfluenceClusterNotificator} publishes to tell the other cluster nodes about a
 * changed licence-optimizer configuration or schedule; the message names what changed.
 */
public class ConfluenceLicenseOptimizerConfigurationUpdatedEvent extends EventObject {
    /**
     * EventObject is Serializable; its source is transient and not serialized.
     */
    private static final long serialVersionUID = 1L;

    private final String message;

    public ConfluenceLicenseOptimizerConfigurationUpdatedEvent(Object source, String message) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
