package de.priritor.commons.validate.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.impl.SimplifiedValidationResult;
import de.priritor.commons.validate.impl.ValidationResultImpl;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * A ValidationResult has a list of errors and a list of warnings.
 * A ValidationResult can also have children
 */
public interface ValidationResult {
    /**
     * used by Jackson to create a ValidationResult from Json
     * @param errors list of error messages
     * @param warnings list of warning messages
     * @param map map of children
     * @param list list of children
     * @return the ValidationResult
     */
    @JsonCreator
    static ValidationResult createFromJson(@JsonProperty("errors") List<ValidationMessage> errors,
                                           @JsonProperty("warnings") List<ValidationMessage> warnings,
                                           @JsonProperty("map") Map<String, ValidationResult> map,
                                           @JsonProperty("list") List<ValidationResult> list) {
        // All four JSON properties must be present; a missing one arrives as null and forEach
        // throws NullPointerException.
        ValidationResult result = ValidationResult.create();
        errors.forEach(result::addError);
        warnings.forEach(result::addWarning);
        map.forEach(result::add);
        // List children are appended in order, so a null entry padded in by add(int, ...) is
        // carried over as null.
        list.forEach(result::add);
        return result;
    }

    /**
     * factory method
     * @return a ValidationResult
     */
    static ValidationResult create() {
        return new ValidationResultImpl();
    }

    /**
     * factory method
     * @param errorMsg a message
     * @param warnMsg a message
     * @return a ValidationResult
     */
    static ValidationResult create(@Nullable ValidationMessage errorMsg, @Nullable ValidationMessage warnMsg) {
        return new ValidationResultImpl(errorMsg, warnMsg);
    }

    /**
     * factory method
     * @param other the other ValidationResult
     * @return the new ValidationResult
     */
    static ValidationResult create(@Nonnull ValidationResult other) {
        return new ValidationResultImpl(other);
    }

    ValidationResult add(ValidationResult child);
    /**
     * Sets the child at index, growing the list with null entries as needed; callers reading
     * getList must allow nulls.
     */
    ValidationResult add(int index, ValidationResult child);
    /**
     * Replaces any existing child under the same key.
     */
    ValidationResult add(String key, ValidationResult child);

    ValidationResult add(String key, @Nullable ValidationMessage errorMessage, @Nullable ValidationMessage warnMessage);
    ValidationResult add(int index, @Nullable ValidationMessage errorMessage, @Nullable ValidationMessage warnMessage);

    /**
     * Either message may be null; with both null an empty child is still added, unlike the
     * int-index overload.
     */
    default ValidationResult add(@Nonnull String key, @Nullable String errorMessage, @Nullable String warnMessage) {
        ValidationMessage errorValidationMessage = errorMessage == null ? null : ValidationMessage.create(errorMessage);
        ValidationMessage warnValidationMessage = warnMessage == null ? null : ValidationMessage.create(warnMessage);
        return add(key, errorValidationMessage, warnValidationMessage);
    }

    default ValidationResult add(String key, @Nonnull String errorMessage) {
        return add(key, ValidationMessage.create(errorMessage), null);
    }

    default ValidationResult add(int index, @Nullable String errorMessage, @Nullable String warnMessage) {
        // At least one message is required here, so an index is never filled with an empty child.
        if (errorMessage == null && warnMessage == null) {
            throw new IllegalArgumentException("Either erroMessage or warnMessage must not be null");
        }
        ValidationMessage warnValidationMessage = warnMessage == null ? null : ValidationMessage.create(warnMessage);
        ValidationMessage errorValidationMessage = errorMessage == null ? null : ValidationMessage.create(errorMessage);
        return add(index, errorValidationMessage, warnValidationMessage);
    }

    /**
     * The error message must be non-null; ValidationMessage.create does not accept null text by
     * contract.
     */
    default ValidationResult add(int index, String errorMessage) {
        return add(index, ValidationMessage.create(errorMessage), null);
    }

    ValidationResult addError(ValidationMessage errorMsg);

    default ValidationResult addError(String errorMessage) {
        return addError(ValidationMessage.create(errorMessage));
    }

    ValidationResult addWarning(ValidationMessage warning);

    default ValidationResult addWarning(String warningMessage) {
        return addWarning(ValidationMessage.create(warningMessage));
    }

    @Nonnull
    List<ValidationMessage> getErrors();

    @Nonnull
    List<ValidationMessage> getWarnings();

    @Nonnull
    Map<String, ValidationResult> getMap();

    @Nonnull
    List<ValidationResult> getList();

    /**
     * @return if this ValidationResult is valid
     * A ValidationResult is valid, if it has no errors
     * and all its children are valid too.
     */
    boolean isValid();

    /**
     * recursively removes all empty child results from the children list and map
     */
    ValidationResult removeEmptyChildren();

    boolean hasChildren();

    boolean isContainsWarnings();

    /**
     * @return the ValidationResult as Json encoded string
     */
    String asJson();

    /**
     * removes all children from the children map
     * that are valid and contain no warnings;
     * the remaining children are reduced as well
     * @return a reduced ValidationResult
     */
    ValidationResult reduce();

    /**
     * removes all children from the children map
     * that are valid; the remaining children are reduced as well
     * @return a reduced ValidationResult
     */
    ValidationResult reduceToErrors();

    /**
     * Reduces first, so the simplified tree holds only children with errors or warnings.
     */
    @Nonnull
    default SimplifiedValidationResult simplify() {
        return new SimplifiedValidationResult(reduce());
    }

    @Nonnull
    default SimplifiedValidationResult simplifyToErrors() {
        return new SimplifiedValidationResult(reduceToErrors());
    }


}
