/*
 * Stand-in for Bitbucket's system services: ClusterService (one node, not clustered), TopicService
 * (topics delivered on this node; every message comes from the local node) and
 * ApplicationPropertiesService (the database connection facts, read from a connection to the URL in
 * the system property standin.jdbcUrl, or to a fresh in-memory H2 database when it is not set).
 */
package standin.bitbucket;

import com.atlassian.bitbucket.cluster.ClusterInformation;
import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simulates a single-node Bitbucket. Cluster creates one Node with a random id when it is
 * constructed, and Topics takes that same node, so every MessageEvent it delivers names that node
 * as its source. Properties opens a new connection on each call, so with the default URL each call
 * reads its own fresh, empty in-memory H2 database.
 */
final class BitbucketSystem {
    private static final Logger log = LoggerFactory.getLogger("standin.bitbucket");

    private BitbucketSystem() {
    }

    /** The one node of the instance. */
    record Node(String id, String name) implements ClusterNode {
        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public boolean isFullyStarted() {
            return true;
        }
    }

    static final class Cluster implements ClusterService {
        final Node node = new Node(UUID.randomUUID().toString(), "standin-bitbucket");

        @Override
        public boolean isClustered() {
            return false;
        }

        @Override
        public ClusterInformation getInformation() {
            return () -> Set.of(node);
        }

        @Override
        public String getNodeId() {
            return node.getId();
        }
    }

    static final class Topics implements TopicService {
        private final Node node;
        private final Map<String, LocalTopic<?>> topics = new ConcurrentHashMap<>();

        Topics(Cluster cluster) {
            this.node = cluster.node;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Topic<T> getTopic(String name, TopicSettings<T> settings) {
            return (Topic<T>) topics.computeIfAbsent(name, n -> new LocalTopic<>(n, node));
        }
    }

    /** Delivers each published message to this node's subscribers, as coming from this node. */
    static final class LocalTopic<T> implements Topic<T> {
        private final String name;
        private final Node node;
        private final List<TopicListener<T>> listeners = new CopyOnWriteArrayList<>();

        LocalTopic(String name, Node node) {
            this.name = name;
            this.node = node;
        }

        @Override
        public void publish(T message) {
            log.info("Topic {}: message {} (one node: delivered locally only)", name, message);
            MessageEvent<T> event = new MessageEvent<>() {
                @Override
                public T getMessage() {
                    return message;
                }

                @Override
                public ClusterNode getSource() {
                    return node;
                }

                @Override
                public String getTopic() {
                    return name;
                }
            };
            // Listeners run one after another on the publishing thread, and nothing reaches
            // another node, unlike Bitbucket in a cluster, where topic messages reach subscribers
            // on every node.
            listeners.forEach(l -> l.onMessage(event));
        }

        @Override
        public String subscribe(TopicListener<T> listener) {
            listeners.add(listener);
            return subscriptionId(listener);
        }

        @Override
        public boolean unsubscribe(String subscriptionId) {
            return listeners.removeIf(listener -> subscriptionId(listener).equals(subscriptionId));
        }

        private String subscriptionId(TopicListener<T> listener) {
            return name + "#" + System.identityHashCode(listener);
        }
    }

    static final class Properties implements ApplicationPropertiesService {
        private interface Read {
            String read(Connection connection) throws SQLException;
        }

        private static String read(Read read) {
            String url = System.getProperty("standin.jdbcUrl", "jdbc:h2:mem:");
            try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
                return read.read(connection);
            } catch (SQLException e) {
                throw new IllegalStateException("Could not read the database information", e);
            }
        }

        @Override
        public String getJdbcDriver() {
            return read(c -> DriverManager.getDriver(c.getMetaData().getURL()).getClass().getName());
        }

        @Override
        public String getJdbcDriverVersion() {
            return read(c -> c.getMetaData().getDriverVersion());
        }

        @Override
        public String getJdbcUrl() {
            return read(c -> c.getMetaData().getURL());
        }
    }
}
