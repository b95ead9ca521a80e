/*
 * Describes a validation message as required text plus an optional link, which JSON output omits
 * when null. The static create methods all build ValidationMessageImpl instances. The two-argument
 * form also serves as Jackson's creator reading text and link, and the copy form reads its values
 * through the getters.
 */
package de.priritor.commons.validate.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.impl.ValidationMessageImpl;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public interface ValidationMessage {

    @Nonnull
    String getText();

    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    String getLink();

    @JsonCreator
    static ValidationMessage create(@JsonProperty("text") @Nonnull String text, @JsonProperty("link") @Nullable String link) {
        return new ValidationMessageImpl(text, link);
    }

    static ValidationMessage create(@Nonnull String text) {
        return new ValidationMessageImpl(text, null);
    }

    static ValidationMessage create(@Nonnull ValidationMessage other) {
        return ValidationMessage.create(other.getText(), other.getLink());
    }
}
