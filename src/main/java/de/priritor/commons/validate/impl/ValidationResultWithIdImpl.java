/*
 * Pairs a ValidationResult with a string id. Every result-tree operation, such as adding children
 * or messages, querying, pruning or checking validity, is forwarded to the wrapped result, while
 * the id stays with this wrapper. reduce and reduceToErrors build new wrappers that hold the
 * reduced result under the same id. asJson serializes the wrapper itself, and equals requires both
 * a matching id and a matching wrapped result.
 */
package de.priritor.commons.validate.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.priritor.commons.validate.api.JsonSerializationFailedException;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.ValidationResultWithId;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ValidationResultWithIdImpl implements ValidationResultWithId {

    private final String id;

    private final ValidationResult validationResult;
    /**
     * Each instance builds its own pretty-printing writer; the field is private with no getter, so
     * Jackson leaves it out when asJson serializes this object.
     */
    private final ObjectWriter jsonWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();

    public ValidationResultWithIdImpl(@Nonnull String id) {
        // Starts from an empty result made by ValidationResult.create().
        this(ValidationResult.create(), id);
    }

    public ValidationResultWithIdImpl(@Nonnull ValidationResult validationResult, @Nonnull String id) {
        this.id = id;
        this.validationResult = validationResult;
    }

    public ValidationResultWithIdImpl(@Nonnull ValidationResultWithId validationResultWithId) {
        this.id = validationResultWithId.getId();
        // The id is taken from the argument, and the wrapped result is built from the same
        // argument by ValidationResult.create.
        this.validationResult = ValidationResult.create(validationResultWithId);
    }

    @Nonnull
    @Override
    public String getId() {
        return id;
    }

    @Override
    public ValidationResult add(ValidationResult child) {
        // The value returned here and by the other add methods comes from the wrapped result, so
        // chained calls go on against that result and not against this wrapper.
        return validationResult.add(child);
    }

    @Override
    public ValidationResult add(int index, ValidationResult child) {
        return validationResult.add(index, child);
    }

    @Override
    public ValidationResult add(String key, ValidationResult child) {
        return validationResult.add(key, child);
    }

    @Override
    public ValidationResult add(String key,
            @Nullable ValidationMessage errorMessage,
            @Nullable ValidationMessage warnMessage) {
        return validationResult.add(key, errorMessage, warnMessage);
    }

    @Override
    public ValidationResult add(int index,
            @Nullable ValidationMessage errorMessage,
            @Nullable ValidationMessage warnMessage) {
        return validationResult.add(index, errorMessage, warnMessage);
    }

    @Override
    public ValidationResult addError(ValidationMessage errorMessage) {
        return validationResult.addError(errorMessage);
    }

    @Override
    public ValidationResult addWarning(ValidationMessage warningMessage) {
        return validationResult.addWarning(warningMessage);
    }

    @Nonnull
    @Override
    public List<ValidationMessage> getErrors() {
        return validationResult.getErrors();
    }

    @Nonnull
    @Override
    public List<ValidationMessage> getWarnings() {
        return validationResult.getWarnings();
    }

    @Nonnull
    @Override
    public Map<String, ValidationResult> getMap() {
        return validationResult.getMap();
    }

    @Nonnull
    @Override
    public List<ValidationResult> getList() {
        return validationResult.getList();
    }

    @Override
    public boolean isValid() {
        return validationResult.isValid();
    }

    @Override
    public ValidationResult removeEmptyChildren() {
        return validationResult.removeEmptyChildren();
    }

    @Override
    public boolean hasChildren() {
        return validationResult.hasChildren();
    }

    @Override
    public boolean isContainsWarnings() {
        return validationResult.isContainsWarnings();
    }

    @Override
    public String asJson() {
        try {
            // Serializes this wrapper, so the output holds the id next to the properties Jackson
            // finds through the forwarded getters.
            return jsonWriter.writeValueAsString(this);
        } catch (IOException e) {
            // Any IOException from Jackson is rethrown as the unchecked
            // JsonSerializationFailedException, so callers of asJson get no checked exception.
            throw new JsonSerializationFailedException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Any ValidationResultWithId can match, not only this class; after the ids match, the
        // wrapped result is compared against the whole other object, so the outcome relies on that
        // result's own equals.
        if (!(other instanceof ValidationResultWithId that)) {
            return false;
        }
        // making sure that the id is equal too
        return getId().equals(that.getId()) && this.validationResult.equals(that);
    }

    @Override
    public ValidationResultWithId reduce() {
        // Reduction happens on the wrapped result, and the new wrapper keeps the same id; this
        // instance is not changed.
        return new ValidationResultWithIdImpl(validationResult.reduce(), id);
    }

    @Override
    public ValidationResultWithId reduceToErrors() {
        return new ValidationResultWithIdImpl(validationResult.reduceToErrors(), id);
    }

    @Override
    public int hashCode() {
        // Both parts that equals checks go into the hash.
        return Objects.hash(id, validationResult);
    }
}
