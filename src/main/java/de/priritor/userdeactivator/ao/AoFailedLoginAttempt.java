/*
 * Active Objects entity for the UD_LOGIN_ATTEMPT table: one row per user key (the string primary
 * key), holding that user's failed-login timestamps as a required JSON text column.
 */
package de.priritor.userdeactivator.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("UD_LOGIN_ATTEMPT")
public interface AoFailedLoginAttempt extends RawEntity<String> {

    @NotNull
    @PrimaryKey
    String getUserKey();

    void setUserKey(String userKey);

    @NotNull
    @StringLength(-1)
    String getTimestampsJson();

    void setTimestampsJson(String timestampJson);
}
