/* Stand-in for the Bitbucket API: which page of a result to fetch. */
package com.atlassian.bitbucket.util;

public interface PageRequest {
    int getStart();

    int getLimit();
}
