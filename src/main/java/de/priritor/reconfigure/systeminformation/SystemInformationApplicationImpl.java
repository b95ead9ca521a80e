/*
 * Read-only holder for the application-specific system details: the constructor pulls each value
 * out of a string map by fixed key, derives two java agent flags from the JVM argument string and
 * turns the clustering text into a Boolean. Keys a provider never puts become null, so which
 * fields are filled depends on the provider that built the map. JsonAutoDetect lets Jackson
 * serialize the fields.
 */
package de.priritor.reconfigure.systeminformation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.reconfigure.api.SystemInformationApplication;

import jakarta.annotation.Nonnull;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Contains all Information a SystemInformationApplicationProvider implementation might offer.
 */
@JsonAutoDetect
public class SystemInformationApplicationImpl implements SystemInformationApplication {
    /**
     * Used with find(), so a -javaagent: option anywhere in the argument string sets
     * usesJavaAgent.
     */
    private static final Pattern JAVA_AGENT_PATTERN = Pattern.compile("-javaagent:");
    /**
     * Matches -javaagent: followed later by "javaagent.jar"; the greedy .* may span other
     * arguments, so the jar name need not belong to the same option, hence only "may use".
     */
    private static final Pattern APP_DYNAMICS_AGENT_PATTERN = Pattern.compile("-javaagent:.*javaagent\\.jar");

    private final String dbName;
    private final String dbVersion;
    private final String dbDescriptorValue;
    private final String appServer;
    private final String databaseType;
    private final String dbDescriptorLabel;
    private final String installationType;
    /**
     * Boxed Boolean so the value can be null when no JVM argument string was supplied.
     */
    private final Boolean mayUseAppDynamicsAgent;
    private final Boolean usesJavaAgent;
    private final String dbCollation;
    private final String dbProductVersion;
    private final String dbDriverName;
    private final String dbDriverVersion;
    private final String dbURL;
    private final Boolean clustering;
    private final String clusterNodeId;
    private final Set<String> clusterNodes;


    /**
     * Instantiates a new SystemInformationApplicationImpl from a map of collected values.
     *
     * @param systemInfos the system infos
     * @param nodes       The cluster nodes.
     */
    public SystemInformationApplicationImpl(@Nonnull final Map<String, String> systemInfos, Set<String> nodes) {
        // getOrDefault with a null default behaves like get: a missing key yields null.
        this.dbName = systemInfos.getOrDefault("dbName", null);
        this.dbVersion = systemInfos.getOrDefault("dbVersion", null);
        this.dbDescriptorValue = systemInfos.getOrDefault("dbDescriptorValue", null);
        this.appServer = systemInfos.getOrDefault("appServer", null);
        this.databaseType = systemInfos.getOrDefault("databaseType", null);
        this.dbDescriptorLabel = systemInfos.getOrDefault("dbDescriptorLabel", null);
        this.installationType = systemInfos.getOrDefault("installationType", null);
        // Kept only in a local to compute the two flags; the argument string itself is not stored.
        String jvmInputArguments = systemInfos.getOrDefault("jvmInputArguments", null);
        if (jvmInputArguments != null) {
            // Example: "-Xmx2g -javaagent:/opt/a/javaagent.jar" sets both flags true; "-Xmx2g
            // -javaagent:/opt/a/other.jar" sets only usesJavaAgent; "-Xmx2g" sets both false.
            this.usesJavaAgent = JAVA_AGENT_PATTERN.matcher(jvmInputArguments).find();
            this.mayUseAppDynamicsAgent = APP_DYNAMICS_AGENT_PATTERN.matcher(jvmInputArguments).find();
        } else {
            this.mayUseAppDynamicsAgent = null;
            this.usesJavaAgent = null;
        }

        this.dbCollation = systemInfos.getOrDefault("dbCollation", null);
        this.dbProductVersion = systemInfos.getOrDefault("dbProductVersion", null);
        this.dbDriverName = systemInfos.getOrDefault("dbDriverName", null);
        this.dbDriverVersion = systemInfos.getOrDefault("dbDriverVersion", null);
        this.dbURL = systemInfos.getOrDefault("dbURL", null);

        // Only the exact lowercase text "true" gives true, so "TRUE" gives false; a missing key
        // defaults to "false".
        this.clustering = systemInfos.getOrDefault("clustering", "false").equals("true");
        this.clusterNodeId = systemInfos.getOrDefault("clusterNodeId", null);
        // Stored without copying, so getClusterNodes returns the very set the provider passed in.
        this.clusterNodes = nodes;

    }

    @Override
    public String getDbName() {
        return this.dbName;
    }

    @Override
    public String getDbVersion() {
        return this.dbVersion;
    }

    @Override
    public String getDbDescriptorValue() {
        return this.dbDescriptorValue;
    }

    @Override
    public String getAppServer() {
        return this.appServer;
    }

    @Override
    public String getDatabaseType() {
        return this.databaseType;
    }

    @Override
    public String getDbDescriptorLabel() {
        return this.dbDescriptorLabel;
    }

    @Override
    public String getInstallationType() {
        return this.installationType;
    }

    @Override
    public Boolean getMayUseAppDynamicsAgent() {
        // Returns null, not false, when the JVM arguments were unknown.
        return this.mayUseAppDynamicsAgent;
    }

    @Override
    public Boolean getUsesJavaAgent() {
        return this.usesJavaAgent;
    }

    @Override
    public Boolean getClustering() {
        // Unlike the two agent flags, this Boolean is set through a comparison, so a constructed
        // object holds true or false here, not null.
        return this.clustering;
    }

    @Override
    public String getClusterNodeId() {
        return this.clusterNodeId;
    }

    @Override
    public Set<String> getClusterNodes() {
        return this.clusterNodes;
    }

    @Override
    public String getDbCollation() {
        return this.dbCollation;
    }

    @Override
    public String getDbProductVersion() {
        return this.dbProductVersion;
    }

    @Override
    public String getDbDriverName() {
        return this.dbDriverName;
    }

    @Override
    public String getDbDriverVersion() {
        return this.dbDriverVersion;
    }

    @Override
    public String getDbURL() {
        // Holds whatever URL text the provider supplied, masked or not.
        return this.dbURL;
    }
}
