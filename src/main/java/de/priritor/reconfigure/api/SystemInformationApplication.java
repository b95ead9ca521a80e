/*
 * Read-only view of the host installation's database, application server, agent and cluster facts;
 * a provider supplies it, and every getter may return null when the fact is unknown.
 */
package de.priritor.reconfigure.api;

import java.util.Set;

/**
 * Information about the host application's installation; null values are unknown.
 */
public interface SystemInformationApplication {

    String getDbName();

    String getDbVersion();

    String getDbDescriptorValue();

    String getAppServer();

    String getDatabaseType();

    String getDbDescriptorLabel();

    String getInstallationType();

    /**
     * Boxed Boolean so an unknown value can be null rather than false.
     */
    Boolean getMayUseAppDynamicsAgent();

    Boolean getUsesJavaAgent();

    Boolean getClustering();

    String getClusterNodeId();

    Set<String> getClusterNodes();

    String getDbCollation();

    String getDbProductVersion();

    String getDbDriverName();

    String getDbDriverVersion();

    String getDbURL();
}
