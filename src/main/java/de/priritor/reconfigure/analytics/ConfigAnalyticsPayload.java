package de.priritor.reconfigure.analytics;

/**
 * The usage data bundle an {@link de.priritor.reconfigure.api.AnalyticsProvider} hands to the
 * configuration UI. This plugin collects no usage data, so no payload is ever created.
 */
public final class ConfigAnalyticsPayload {

    private ConfigAnalyticsPayload() {
    }
}
