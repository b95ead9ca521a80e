/* Stand-in for the Bitbucket API: the product licence of the Bitbucket instance. */
package com.atlassian.bitbucket.license;

import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;

public interface LicenseService {
    /** The installed product licence, or null. */
    BitbucketServerLicense get();

    /** The number of users that consume a licence seat. */
    int getLicensedUsersCount();
}
