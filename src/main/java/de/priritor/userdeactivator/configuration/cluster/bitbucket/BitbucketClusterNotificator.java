/*
 * Carries notificator messages between Bitbucket cluster nodes over one shared topic. The
 * constructor gets the topic and subscribes this object, so it receives messages as soon as it
 * exists; destroy removes that subscription when the bean is shut down. send publishes a string to
 * the topic. onMessage passes messages from other nodes on to the registered listeners and drops
 * the node's own, so a sender does not react to its own notification.
 */
package de.priritor.userdeactivator.configuration.cluster.bitbucket;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.userdeactivator.configuration.cluster.AbstractClusterNotificator;

import jakarta.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketClusterNotificator extends AbstractClusterNotificator implements TopicListener<String>, DisposableBean {
	public static final String TOPIC_STRING = "userDeactivatorAutoDeactivation";
	/**
	 * Pending messages are deduplicated, so identical notifications still waiting for delivery may
	 * arrive as one. The only message sent here just signals a change, so receiving it once has
	 * the same effect as receiving it twice.
	 */
	public static final TopicSettings<String> TOPIC_SETTINGS = TopicSettings.builder(String.class).dedupePendingMessages(true).build();
	private final Topic<String> topic;
	private final String subscriptionId;
	public static final Logger logger = LoggerFactory.getLogger(BitbucketClusterNotificator.class);

	@Autowired
	public BitbucketClusterNotificator(@BitbucketImport TopicService topicService, @BitbucketImport ClusterService clusterService) {
		this.topic = topicService.getTopic(TOPIC_STRING, TOPIC_SETTINGS);
		// The returned ID is kept because destroy needs it to unsubscribe.
		this.subscriptionId = this.topic.subscribe(this);
	}

	@Override
	public void destroy() {
		topic.unsubscribe(subscriptionId);
	}

	@Override
	public void send(String message) {
		logger.debug("Sending message {}", message);
		topic.publish(message);
	}

	@Override
	public void onMessage(@Nonnull MessageEvent<String> messageEvent) {
		if (!messageEvent.getSource().isLocal()) {
			logger.debug("Received message {} from {} over channel {}", messageEvent.getMessage(), messageEvent.getSource(), messageEvent.getTopic());
			// Messages whose topic name differs from TOPIC_STRING are logged but not forwarded.
			if (messageEvent.getTopic().equals(TOPIC_STRING)) {
				super.notifyListeners(messageEvent.getMessage());
			}
		} else {
			logger.debug("Ignoring message {} from local node", messageEvent.getMessage());
		}
	}
}
