/*
 * Stand-in for Confluence's ClusterManager (one node, not clustered) and SystemInformationService
 * (the stand-in host's H2 database, its web server and the JVM's arguments).
 */
package standin.confluence;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.status.service.DatabaseInfo;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.SystemProperties;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;

public final class ConfluenceSystem {
    private ConfluenceSystem() {
    }

    /** The only node: this JVM's host, identified by a hash of its name. */
    public static final class Cluster implements ClusterManager {
        private final ClusterNodeInformation thisNode;

        public Cluster() {
            String nodeName;
            try {
                nodeName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                nodeName = "localhost";
            }
            this.thisNode = new ClusterNodeInformation(anonymize(nodeName), nodeName);
        }

        private static String anonymize(String nodeName) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(nodeName.getBytes(StandardCharsets.UTF_8));
                return HexFormat.of().formatHex(hash, 0, 8);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean isClustered() {
            // This is fixed at false whatever the setup. Confluence reports true on a clustered
            // Data Center installation, where the node list holds every node and not just this
            // one.
            return false;
        }

        @Override
        public Collection<ClusterNodeInformation> getAllNodesInformation() {
            return List.of(thisNode);
        }

        @Override
        public ClusterNodeInformation getThisNodeInformation() {
            return thisNode;
        }
    }

    /** Reads the database facts from a connection to the host's H2 database (the one ActiveObjects uses). */
    public static final class SystemInformation implements SystemInformationService {
        private final String url;

        /** @param database the H2 database file (without suffix) */
        public SystemInformation(Path database) {
            this.url = "jdbc:h2:file:" + database.toAbsolutePath();
        }

        @Override
        public DatabaseInfo getDatabaseInfo() {
            try (Connection connection = DriverManager.getConnection(url + ";IFEXISTS=TRUE", "sa", "")) {
                DatabaseMetaData meta = connection.getMetaData();
                return new DatabaseInfo(meta.getDatabaseProductName(), meta.getDatabaseProductVersion(), meta.getDriverName(),
                        meta.getDriverVersion(), url);
            } catch (SQLException e) {
                throw new IllegalStateException("Could not read the database information", e);
            }
        }

        @Override
        public SystemProperties getSystemProperties() {
            return new SystemProperties(appServer(), String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        }

        /**
         * This reports Jetty when its class is on the class path and "unknown" otherwise, while
         * Confluence runs on Apache Tomcat.
         */
        private static String appServer() {
            try {
                Class<?> jetty = Class.forName("org.eclipse.jetty.util.Jetty");
                return "Jetty " + jetty.getField("VERSION").get(null);
            } catch (ReflectiveOperationException | LinkageError e) {
                return "unknown";
            }
        }
    }
}
