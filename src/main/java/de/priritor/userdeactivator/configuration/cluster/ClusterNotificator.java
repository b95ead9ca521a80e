/*
 * Publishes string messages to the cluster and manages which listeners get incoming ones.
 */
package de.priritor.userdeactivator.configuration.cluster;

public interface ClusterNotificator {
	void register(ClusterNotificationListener clusterNotificationListener);

	void remove(ClusterNotificationListener clusterNotificationListener);

	void send(String message);
}
