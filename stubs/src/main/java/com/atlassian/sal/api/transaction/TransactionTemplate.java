/* Stand-in for the host's SAL API: runs work inside a host transaction. */
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> callback);
}
