/* Stand-in for the Jira host API: Jira's system information (database, application server, JVM). */
package com.atlassian.jira.util.system;

/**
 * Only these few accessors are here, unlike Jira's interface, which also reports memory, uptime
 * and more.
 */
public interface SystemInfoUtils {
    String getDbDescriptorValue();

    String getDbDescriptorLabel();

    String getAppServer();

    String getDatabaseType();

    String getInstallationType();

    String getJvmInputArguments();

    DatabaseMetaData getDatabaseMetaData() throws Exception;

    /** Facts read from the database connection's metadata. */
    final class DatabaseMetaData {
        private final String databaseProductVersion;
        private final String driverName;
        private final String driverVersion;
        private final String maskedURL;
        private final String collation;

        public DatabaseMetaData(String databaseProductVersion, String driverName, String driverVersion, String maskedURL, String collation) {
            this.databaseProductVersion = databaseProductVersion;
            this.driverName = driverName;
            this.driverVersion = driverVersion;
            this.maskedURL = maskedURL;
            this.collation = collation;
        }

        public String getDatabaseProductVersion() {
            return databaseProductVersion;
        }

        public String getDriverName() {
            return driverName;
        }

        public String getDriverVersion() {
            return driverVersion;
        }

        public String getMaskedURL() {
            return maskedURL;
        }

        public String getCollation() {
            return collation;
        }
    }
}
