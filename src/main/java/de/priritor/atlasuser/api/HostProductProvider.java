package de.priritor.atlasuser.api;

/**
 * Implemented by the per-product components to say which host product they serve.
 */
public interface HostProductProvider {

    /**
     * Names the single product this component serves, never a set of products.
     */
    HostProduct getHostProduct();
}
