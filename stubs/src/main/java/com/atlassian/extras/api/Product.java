/* Stand-in for the host's licence library: the licensed products and their licence namespace (product key). */
package com.atlassian.extras.api;

public enum Product {
    CONFLUENCE("conf");

    private final String namespace;

    Product(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }
}
