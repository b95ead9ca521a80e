package de.priritor.reconfigure.analytics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Map;

/**
 * The usage data bundle an {@link de.priritor.reconfigure.api.AnalyticsProvider} hands to the
 * configuration UI: the consent level it was built for and the data sent at that level.
 */
@JsonAutoDetect
public final class ConfigAnalyticsPayload {

    private final int consentLevel;
    private final Map<String, Object> data;

    /**
     * The map is kept as passed, not copied. Later changes to it show in the serialized payload.
     */
    public ConfigAnalyticsPayload(int consentLevel, Map<String, Object> data) {
        this.consentLevel = consentLevel;
        this.data = data;
    }

    public int getConsentLevel() {
        return consentLevel;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
