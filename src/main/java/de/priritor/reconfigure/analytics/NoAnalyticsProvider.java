package de.priritor.reconfigure.analytics;

import de.priritor.reconfigure.api.AnalyticsProvider;

import jakarta.inject.Named;

import java.util.Optional;

/**
 * The plugin's analytics provider: nothing is collected or sent, whatever the consent level.
 */
@Named
public class NoAnalyticsProvider implements AnalyticsProvider {

    @Override
    public Optional<ConfigAnalyticsPayload> getAnalyticsPayload(Integer previewConsentLevel) {
        return Optional.empty();
    }
}
