/*
 * Stores the text and optional link of a validation message in immutable fields.
 */
package de.priritor.commons.validate.impl;

import de.priritor.commons.validate.api.ValidationMessage;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Objects;

public class ValidationMessageImpl implements ValidationMessage {
    private final String message;
    private final String link;

    public ValidationMessageImpl(@Nonnull String message, @Nullable String link) {
        this.message = message;
        this.link = link;
    }

    @Override
    @Nonnull
    public String getText() {
        return this.message;
    }

    @Override
    @Nullable
    public String getLink() {
        return this.link;
    }

    @Override
    public boolean equals(Object o) {
        // Compares against any ValidationMessage through its getters, so an object of another
        // implementation with equal text and link counts as equal. hashCode hashes the same two
        // values.
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof ValidationMessage)) return false;
        ValidationMessage that = (ValidationMessage) o;
        return Objects.equals(message, that.getText()) && Objects.equals(link, that.getLink());
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, link);
    }
}
