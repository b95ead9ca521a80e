/*
 * Answers whether a consumer key belongs to a consumer allowed to impersonate. It finds the
 * consumer store service in the OSGi registry and calls the store's methods by reflection. Every
 * failure path, from a missing bundle context to a reflective exception, answers false. The only
 * state is a flag that limits error logging to the first reflective failure across all calls on
 * the instance.
 */
package de.priritor.userdeactivator.servlet.filter.userkeyextractor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies OAuth consumers through reflection against the ServiceProviderConsumerStore and only
 * accepts consumers that are explicitly registered as impersonation consumers.
 */
public class OAuthImpersonationConsumerVerifier {
    private static final String CONSUMER_STORE_CLASS = "com.atlassian.oauth.serviceprovider.ServiceProviderConsumerStore";
    private static final String GET_METHOD = "get";
    private static final String IMPERSONATION_ALLOWED_METHOD = "getTwoLOImpersonationAllowed";
    private static final Logger log = LoggerFactory.getLogger(OAuthImpersonationConsumerVerifier.class);

    /**
     * Shared across calls and threads. compareAndSet lets only the first failing call log at error
     * level.
     */
    private final AtomicBoolean reflectiveFailureLogged = new AtomicBoolean(false);

    public boolean isRegisteredImpersonationConsumer(String consumerKey) {
        if (consumerKey == null || consumerKey.isEmpty()) {
            return false;
        }

        // getBundle returns null when this class was not loaded by an OSGi bundle, for example in
        // a plain unit test, which leads to false below.
        Bundle bundle = FrameworkUtil.getBundle(OAuthImpersonationConsumerVerifier.class);
        BundleContext bundleContext = bundle == null ? null : bundle.getBundleContext();

        if (bundleContext == null) {
            log.debug("No OSGi bundle context available, cannot verify OAuth consumer");
            return false;
        }

        // The lookup uses the interface name as a string, so no compile-time type of the store is
        // needed.
        ServiceReference<?> serviceReference = bundleContext.getServiceReference(CONSUMER_STORE_CLASS);

        if (serviceReference == null) {
            log.debug("ServiceProviderConsumerStore not registered, OAuth service provider plugin unavailable");
            return false;
        }

        try {
            // getService is paired with ungetService in the finally block. That releases the usage
            // taken here on every exit from the try, including the null store and exception paths.
            Object store = bundleContext.getService(serviceReference);

            if (store == null) {
                return false;
            }

            // The store interface is loaded through the store's own class loader instead of a compile-time dependency
            Class<?> storeInterface = store.getClass().getClassLoader().loadClass(CONSUMER_STORE_CLASS);
            Object consumer = storeInterface
                    .getMethod(GET_METHOD, String.class)
                    .invoke(store, consumerKey);

            if (consumer == null) {
                if (log.isDebugEnabled()) {
                    log.debug("OAuth consumer {} is not registered", sanitizeForLog(consumerKey));
                }

                return false;
            }

            // The method is looked up on the consumer's runtime class. Boolean.TRUE.equals turns a
            // null or non-Boolean result into false.
            Object impersonationAllowed = consumer
                    .getClass()
                    .getMethod(IMPERSONATION_ALLOWED_METHOD)
                    .invoke(consumer);

            return Boolean.TRUE.equals(impersonationAllowed);
        } catch (Exception e) {
            // Only the first reflective failure is logged to prevent log flooding
            if (reflectiveFailureLogged.compareAndSet(false, true)) {
                log.error(
                        "Verifying OAuth consumer via ServiceProviderConsumerStore failed, application link re-licensing stays inactive",
                        e);
            }

            return false;
        } finally {
            bundleContext.ungetService(serviceReference);
        }
    }

    /**
     * Caps the value at 100 characters plus "..." and replaces CR and LF with underscores, so one
     * key stays on one log line. A 150-character key is logged as its first 100 characters
     * followed by "...".
     */
    private static String sanitizeForLog(String value) {
        String capped = value.length() > 100 ? value.substring(0, 100) + "..." : value;

        return capped.replaceAll("[\\r\\n]", "_");
    }
}
