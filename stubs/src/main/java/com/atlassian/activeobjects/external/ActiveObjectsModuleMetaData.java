/* Stand-in for the host's ActiveObjects API: facts about the plugin's ActiveObjects module. */
package com.atlassian.activeobjects.external;

import com.atlassian.activeobjects.spi.DatabaseType;

public interface ActiveObjectsModuleMetaData {
    DatabaseType getDatabaseType();
}
