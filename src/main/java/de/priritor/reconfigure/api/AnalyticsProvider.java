package de.priritor.reconfigure.api;

import de.priritor.reconfigure.analytics.ConfigAnalyticsPayload;

import java.util.Optional;

/**
 * Provides the usage data the configuration UI may show or send.
 */
public interface AnalyticsProvider {

    /**
     * @param previewConsentLevel the consent level to preview, or null for the consent given
     * @return the payload, or empty if there is nothing to send
     */
    Optional<ConfigAnalyticsPayload> getAnalyticsPayload(Integer previewConsentLevel);
}
