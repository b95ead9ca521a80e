/* Stand-in for the host's SAL API: work to run inside a transaction. */
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {
    T doInTransaction();
}
