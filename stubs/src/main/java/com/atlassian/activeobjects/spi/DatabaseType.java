/* Stand-in for the host's ActiveObjects API: the kind of database behind ActiveObjects. */
package com.atlassian.activeobjects.spi;

/**
 * The library's enum has more constants, such as POSTGRESQL and ORACLE.
 */
public enum DatabaseType {
    H2, MYSQL
}
