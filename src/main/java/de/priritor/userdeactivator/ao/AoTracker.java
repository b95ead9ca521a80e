/*
 * Active Objects entity, named by the library's default table naming, that tracks a unique custom
 * id (up to 255 characters) with required created and updated times and an unlimited-length JSON
 * text of entries.
 */
package de.priritor.userdeactivator.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Unique;

public interface AoTracker extends Entity {
    @Unique
    @NotNull
    @StringLength(255)
    String getCustomId();

    @NotNull
    long getCreated();

    @NotNull
    long getUpdated();

    String getEntriesJson();

    void setCustomId();

    void setCustomId(String customId);

    void setCreated(long created);

    void setUpdated(long updated);

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    void setEntriesJson(String entriesJson);
}
