/*
 * Active Objects entity for the UD_CONFIG table that holds the whole plugin configuration as one
 * unlimited-length JSON text column.
 */
package de.priritor.userdeactivator.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("UD_CONFIG")
public interface AoUserDeactivatorConfiguration extends Entity {
    String getConfigurationJson();

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    void setConfigurationJson(String configurationJson);
}
