/*
 * Base for cluster notificators: it keeps the registered listeners and hands a message to each of
 * them, while subclasses supply send and decide when notifyListeners runs. Listeners are called in
 * registration order on the caller's thread.
 */
package de.priritor.userdeactivator.configuration.cluster;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClusterNotificator implements ClusterNotificator {
	private final Collection<ClusterNotificationListener> notificationListeners = new ArrayList<>();
	private static final Logger logger = LoggerFactory.getLogger(AbstractClusterNotificator.class);

	@Override
	public void register(ClusterNotificationListener clusterNotificationListener) {
		// There is no duplicate check, so a listener registered twice is called twice per message,
		// and remove drops one occurrence.
		notificationListeners.add(clusterNotificationListener);
		logger.trace("Added listener, we now have {} listeners", notificationListeners.size());
	}

	@Override
	public void remove(ClusterNotificationListener clusterNotificationListener) {
		notificationListeners.remove(clusterNotificationListener);
	}

	protected void notifyListeners(String message) {
		logger.trace("Sending message {} to {} listeners", message, notificationListeners.size());
		for (ClusterNotificationListener listener : notificationListeners) {
			listener.receiveClusterNotification(message);
		}
	}
}
