/* Stand-in for the Atlassian licence API: the product licence of a Bitbucket instance. */
package com.atlassian.extras.api.bitbucket;

public interface BitbucketServerLicense {
    /** Data Center licences enable clustering. */
    boolean isClusteringEnabled();

    boolean isUnlimitedNumberOfUsers();

    int getMaximumNumberOfUsers();
}
