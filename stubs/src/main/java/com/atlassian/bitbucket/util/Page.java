/* Stand-in for the Bitbucket API: one page of a result. */
package com.atlassian.bitbucket.util;

import java.util.stream.Stream;

public interface Page<T> {
    Stream<T> stream();
}
