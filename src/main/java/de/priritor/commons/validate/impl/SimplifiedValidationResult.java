/*
 * Builds a plain, recursive snapshot of a ValidationResult for JSON output, keeping only errors,
 * warnings, keyed children and listed children. The constructor copies the message lists into new
 * lists that hold the same message objects, and turns each child into a snapshot of its own.
 * Getters return the live collections, and each is left out of JSON when empty, so a leaf without
 * messages renders as an empty object.
 */
package de.priritor.commons.validate.impl;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimplifiedValidationResult {

    private final List<ValidationMessage> errors;
    private final List<ValidationMessage> warnings;
    private final Map<String, SimplifiedValidationResult> childMap;
    private final List<SimplifiedValidationResult> childList;


    public SimplifiedValidationResult(@Nonnull ValidationResult validationResult) {
        this.errors = new ArrayList<>();
        this.warnings = new ArrayList<>();
        this.childMap = new HashMap<>();
        this.childList = new ArrayList<>();
        errors.addAll(validationResult.getErrors());
        warnings.addAll(validationResult.getWarnings());
        // Map keys are kept as they are, and list children keep their order.
        validationResult.getMap().forEach((k, v) -> this.childMap.put(k, new SimplifiedValidationResult(v)));
        validationResult.getList().forEach(v -> this.childList.add(new SimplifiedValidationResult(v)));
    }

    @Nonnull
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ValidationMessage> getErrors() {
        return errors;
    }

    @Nonnull
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ValidationMessage> getWarnings() {
        return warnings;
    }

    @Nonnull
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, SimplifiedValidationResult> getMap() {
        return childMap;
    }

    @Nonnull
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<SimplifiedValidationResult> getList() {
        return childList;
    }
}
