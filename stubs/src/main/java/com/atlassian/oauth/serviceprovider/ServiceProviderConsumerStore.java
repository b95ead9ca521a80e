/*
 * Stand-in for the host's OAuth service provider consumer store: the OAuth consumers (application
 * links) registered with the host, with only what the plugin asks of them. The stand-in host serves
 * it by class name through the plugin's bundle context (standin.StandInBundles).
 */
package com.atlassian.oauth.serviceprovider;

public interface ServiceProviderConsumerStore {

    /** The consumer registered under this key, or null. */
    Consumer get(String key);

    /** A registered consumer and whether it may make two-legged requests as another user. */
    record Consumer(String key, boolean twoLOImpersonationAllowed) {
        public boolean getTwoLOImpersonationAllowed() {
            return twoLOImpersonationAllowed;
        }
    }
}
