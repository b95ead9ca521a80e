/*
 * Relays Jira cluster messages through ClusterMessagingService on one named channel: send
 * publishes a string to the other nodes, and receive hands each string arriving on that channel to
 * notifyListeners from AbstractClusterNotificator. The constructor registers for the channel and
 * destroy unregisters, so the component stops receiving once the container disposes of it.
 */
package de.priritor.userdeactivator.configuration.cluster.jira;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.userdeactivator.configuration.cluster.AbstractClusterNotificator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@JiraComponent(value = "clusterNotificator")
public class JiraClusterNotificator extends AbstractClusterNotificator
        implements DisposableBean, ClusterMessageConsumer {

    /**
     * The same name is used to register and to send, so every node must share it.
     */
    private static final String MESSAGE_CHANNEL = "LicenseOptimizer";
    private final ClusterMessagingService clusterMessagingService;
    public final static Logger logger = LoggerFactory.getLogger(JiraClusterNotificator.class);

    public JiraClusterNotificator() {
        this.clusterMessagingService = ComponentAccessor.getComponent(ClusterMessagingService.class);

        // Register this listener to the cluster messaging service

        clusterMessagingService.registerListener(MESSAGE_CHANNEL, this);
        logger.debug("Initialized JiraClusterNotificator {}", this);
    }

    @Override
    public void receive(String channel, String message, String senderId) {
        logger.debug("Received message {} from {} over channel {}", message, senderId, channel);
        // Messages on any other channel are logged and otherwise ignored.
        if (channel.equals(MESSAGE_CHANNEL)) {
            super.notifyListeners(message);
        }
    }

    @Override
    public void send(String message) {
        logger.debug("Sending message {}", message);
        // sendRemote targets the other nodes, so the sending node does not get its own message
        // back through receive.
        clusterMessagingService.sendRemote(MESSAGE_CHANNEL, message);
    }

    @Override
    public void destroy() throws Exception {
        logger.debug("Destroying/ unregistering {} from ClusterMessagingService", this);
        clusterMessagingService.unregisterListener(this);
    }
}
