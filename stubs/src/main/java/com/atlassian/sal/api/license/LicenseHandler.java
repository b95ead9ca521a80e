/* Stand-in for the host's SAL API: the host product's licences per product (application) key. */
package com.atlassian.sal.api.license;

import java.util.Set;

public interface LicenseHandler {
    Set<String> getProductKeys();

    /** The licence details of the product, or null when it has no licence. */
    SingleProductLicenseDetailsView getProductLicenseDetails(String productKey);
}
