/* Stand-in for the Bitbucket API: an operation run in a security context. */
package com.atlassian.bitbucket.util;

@FunctionalInterface
public interface Operation<T, E extends Throwable> {
    T perform() throws E;
}
