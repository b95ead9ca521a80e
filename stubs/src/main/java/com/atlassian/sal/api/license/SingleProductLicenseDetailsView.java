/* Stand-in for the host's SAL API: details of the licence of one host product (application). */
package com.atlassian.sal.api.license;

public interface SingleProductLicenseDetailsView extends ProductLicense {
    boolean isDataCenter();
}
