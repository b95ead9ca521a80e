/*
 * Immutable holder of the host product name, the request's servlet path and, optionally, the
 * run-time state such as read-only mode, exposed through getters for support information.
 */
package de.priritor.reconfigure.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Information about the host application, for support information.
 */
@JsonAutoDetect
public class ApplicationInformation {

    private final String hostProduct;
    private final String servletPath;
    /**
     * Null when the run-time state was not requested, so readers must check it before use.
     */
    private final MutableApplicationInformation mutableApplicationInformation;

    /**
     * @param mutableApplicationInformation null if not requested
     */
    public ApplicationInformation(String hostProduct, String servletPath,
                                  MutableApplicationInformation mutableApplicationInformation) {
        this.hostProduct = hostProduct;
        this.servletPath = servletPath;
        this.mutableApplicationInformation = mutableApplicationInformation;
    }

    public String getHostProduct() {
        return hostProduct;
    }

    public String getServletPath() {
        return servletPath;
    }

    /**
     * May return null; see the constructor.
     */
    public MutableApplicationInformation getMutableApplicationInformation() {
        return mutableApplicationInformation;
    }
}
