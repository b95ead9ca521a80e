/*
 * Stand-in for Jira's system services: its own product licence (JiraLicenseManager), the cluster
 * (ClusterManager, ClusterMessagingService: one node), the database facts (DatabaseAccessor,
 * SystemInfoUtils: read from a connection to the host's H2 database, host.home/db, which the
 * ActiveObjects stand-in uses)
 * and the remember-me cookies (JiraRememberMeService).
 */
package standin.jira;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.database.DatabaseAccessor;
import com.atlassian.jira.database.DatabaseVendor;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.jira.security.auth.rememberme.JiraRememberMeService;
import com.atlassian.jira.util.system.SystemInfoUtils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.management.ManagementFactory;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.Host;
import standin.HostData;

/**
 * Each database call opens and closes its own connection to the host's database. The licence,
 * cluster and remember-me answers come from JiraData or HostData, not from a real installation.
 */
public final class JiraSystem {
    private static final Logger log = LoggerFactory.getLogger("standin.jira");

    static final String VERSION = "10.3.0";

    private JiraSystem() {
    }

    /** One licence covering the Jira applications of HostData with their seats as user limit. */
    public static final class Licenses implements JiraLicenseManager {
        private final JiraData jira;

        public Licenses(JiraData jira) {
            this.jira = jira;
        }

        @Override
        public Collection<LicenseDetails> getLicenses() {
            HostData data = jira.host.data;
            LicensedApplications applications = new LicensedApplications() {
                @Override
                public Set<ApplicationKey> getKeys() {
                    return getAllLicensedApplicationKeys();
                }

                @Override
                public int getUserLimit(ApplicationKey key) {
                    return data.application(key.toString()).filter(a -> JiraData.isJiraApplication(a.key)).map(a -> a.seats).orElse(0);
                }
            };
            return List.of(new LicenseDetails() {
                @Override
                public boolean isExpired() {
                    return jira.licenseExpired;
                }

                @Override
                public boolean isDataCenter() {
                    return jira.dataCenter;
                }

                @Override
                public String getDescription() {
                    return jira.licenseDescription;
                }

                @Override
                public LicensedApplications getLicensedApplications() {
                    return applications;
                }
            });
        }

        @Override
        public Set<ApplicationKey> getAllLicensedApplicationKeys() {
            Set<ApplicationKey> keys = new LinkedHashSet<>();
            jira.jiraApplications().forEach(a -> keys.add(ApplicationKey.valueOf(a.key)));
            return keys;
        }
    }

    /** One node, "node1"; clustered (Data Center with one node) when the data says so. */
    public static final class Cluster implements ClusterManager {
        private final JiraData jira;
        /**
         * The node id is always node1 and is reported even when isClustered is false; Jira returns
         * null as the node id of an instance that is not clustered.
         */
        private final Node node = new Node("node1", "127.0.0.1", VERSION, Node.NodeState.ACTIVE);

        public Cluster(JiraData jira) {
            this.jira = jira;
        }

        @Override
        public boolean isClustered() {
            return jira.clustered;
        }

        @Override
        public String getNodeId() {
            return node.getNodeId();
        }

        @Override
        public Collection<Node> findLiveNodes() {
            return List.of(node);
        }

        @Override
        public Collection<Node> getAllNodes() {
            return List.of(node);
        }
    }

    /** With one node there is no other node to deliver to; a remote message is only logged. */
    public static final class ClusterMessaging implements ClusterMessagingService {
        private final Map<String, List<ClusterMessageConsumer>> listeners = new ConcurrentHashMap<>();

        @Override
        public void registerListener(String channel, ClusterMessageConsumer consumer) {
            listeners.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(consumer);
        }

        @Override
        public void unregisterListener(ClusterMessageConsumer consumer) {
            listeners.values().forEach(consumers -> consumers.remove(consumer));
        }

        @Override
        public void sendRemote(String channel, String message) {
            log.info("Cluster message on channel {} not delivered: no other node ({})", channel, message);
        }
    }

    private interface Query<T> {
        T read(Connection connection) throws SQLException;
    }

    /** Opens a connection to the host's database and reads from it. */
    private static <T> T h2(Host host, Query<T> query) throws SQLException {
        String url = "jdbc:h2:file:" + host.home.resolve("db").toAbsolutePath();
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            return query.read(connection);
        }
    }

    public static final class Database implements DatabaseAccessor {
        private final Host host;

        public Database(Host host) {
            this.host = host;
        }

        @Override
        public DatabaseVendor getDatabaseVendor() {
            return DatabaseVendor.H2;
        }

        @Override
        public String getVersion() {
            try {
                return h2(host, c -> c.getMetaData().getDatabaseProductVersion());
            } catch (SQLException e) {
                throw new IllegalStateException("Could not read the database version", e);
            }
        }
    }

    public static final class SystemInfo implements SystemInfoUtils {
        private final Host host;

        public SystemInfo(Host host) {
            this.host = host;
        }

        @Override
        public String getDbDescriptorValue() {
            try {
                return h2(host, c -> c.getMetaData().getURL());
            } catch (SQLException e) {
                throw new IllegalStateException("Could not read the database URL", e);
            }
        }

        @Override
        public String getDbDescriptorLabel() {
            return "Database URL";
        }

        @Override
        public String getAppServer() {
            return "Jetty " + org.eclipse.jetty.util.Jetty.VERSION;
        }

        @Override
        public String getDatabaseType() {
            return "h2";
        }

        @Override
        public String getInstallationType() {
            return "Stand-in host (Jira " + VERSION + ")";
        }

        @Override
        public String getJvmInputArguments() {
            return String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments());
        }

        @Override
        public DatabaseMetaData getDatabaseMetaData() throws SQLException {
            return h2(host, c -> {
                java.sql.DatabaseMetaData meta = c.getMetaData();
                String collation = null;
                try (Statement st = c.createStatement();
                     ResultSet rs = st.executeQuery("SELECT VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE NAME = 'COLLATION'")) {
                    if (rs.next()) {
                        collation = rs.getString(1);
                    }
                }
                return new DatabaseMetaData(meta.getDatabaseProductVersion(), meta.getDriverName(), meta.getDriverVersion(),
                        meta.getURL(), collation);
            });
        }
    }

    /**
     * Remember-me cookies issued by the host (see remember(userName)); a cookie stands for its
     * user while that user exists and is active.
     */
    public static final class RememberMe implements JiraRememberMeService {
        public static final String COOKIE = "standin-remember-me";
        private final HostData data;
        private final Map<String, String> tokens = new ConcurrentHashMap<>();
        private final SecureRandom random = new SecureRandom();

        public RememberMe(HostData data) {
            this.data = data;
        }

        /** Issues a token for the user; the value of the cookie COOKIE. */
        public String remember(String userName) {
            // Tokens exist only in this in-memory map: they never expire, are never removed and
            // are lost when the host stops, whereas Jira stores remember-me tokens with an expiry
            // time.
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            tokens.put(token, userName);
            return token;
        }

        @Override
        public String getRememberMeCookieAuthenticatedUsername(HttpServletRequest request, HttpServletResponse response) {
            Cookie[] cookies = request.getCookies();
            if (cookies == null) {
                return null;
            }
            for (Cookie cookie : cookies) {
                String userName = COOKIE.equals(cookie.getName()) ? tokens.get(cookie.getValue()) : null;
                if (userName != null && data.user(userName).filter(u -> u.active).isPresent()) {
                    return data.user(userName).get().name;
                }
            }
            return null;
        }
    }
}
