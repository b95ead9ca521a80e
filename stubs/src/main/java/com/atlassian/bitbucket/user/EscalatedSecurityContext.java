/* Stand-in for the Bitbucket API: a security context with an elevated permission to run operations in. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Operation;

public interface EscalatedSecurityContext {
    <T, E extends Throwable> T call(Operation<T, E> operation) throws E;
}
