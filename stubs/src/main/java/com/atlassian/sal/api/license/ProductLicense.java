/* Stand-in for the host's SAL API: the licence of one host product (application). */
package com.atlassian.sal.api.license;

public interface ProductLicense {
    String getProductDisplayName();

    boolean isUnlimitedNumberOfUsers();

    int getNumberOfUsers();
}
