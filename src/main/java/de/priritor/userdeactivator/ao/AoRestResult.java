/*
 * Active Objects entity for the UD_REST_RESULT table, with an integer id from Entity, a required
 * creation time, and final and partial results stored as unlimited-length JSON text.
 */
package de.priritor.userdeactivator.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("UD_REST_RESULT")
public interface AoRestResult extends Entity {
    @NotNull
    long getCreated();

    String getResultJson();

    String getPartialResultJson();

    @StringLength(StringLength.UNLIMITED)
    void setResultJson(String resultJson);

    @StringLength(StringLength.UNLIMITED)
    void setPartialResultJson(String partialResultJson);
}
