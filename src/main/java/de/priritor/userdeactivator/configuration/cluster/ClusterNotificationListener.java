/*
 * Callback for each cluster message a notificator passes on.
 */
package de.priritor.userdeactivator.configuration.cluster;

public interface ClusterNotificationListener {
	void receiveClusterNotification(String message);
}
