/*
 * Keeps a tree of validation findings. Each node holds error and warning messages, plus children
 * both under string keys and at list positions, where gaps in the list are null. The add methods
 * change the node and return it for chaining. isValid and isContainsWarnings recurse through the
 * children, and removeEmptyChildren prunes in place. reduce and reduceToErrors first deep-copy
 * through the copy constructor and then prune the copy, leaving this node unchanged.
 */
package de.priritor.commons.validate.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.priritor.commons.validate.api.JsonSerializationFailedException;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ValidationResultImpl implements ValidationResult {

    private final List<ValidationMessage> errors;
    private final List<ValidationMessage> warnings;
    private final Map<String, ValidationResult> childMap;
    private final List<ValidationResult> childList;
    /**
     * Each instance builds its own pretty-printing writer. Having no getter, the writer stays out
     * of the JSON, which carries errors, warnings, map and list plus the valid and
     * containsWarnings values read from the is-methods.
     */
    private final ObjectWriter jsonWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();

    /**
     * Null arguments are skipped, so passing both as null gives an empty node.
     */
    public ValidationResultImpl(@Nullable ValidationMessage errorMsg, @Nullable ValidationMessage warnMsg) {
        this.errors = new ArrayList<>();
        this.warnings = new ArrayList<>();
        this.childMap = new HashMap<>();
        this.childList = new ArrayList<>();
        if (errorMsg != null) {
            errors.add(errorMsg);
        }
        if (warnMsg != null) {
            warnings.add(warnMsg);
        }
    }

    public ValidationResultImpl() {
        this(null, null);
    }

    public ValidationResultImpl(@Nonnull ValidationResult other) {
        this();
        // The message objects are shared with the source, not copied.
        other.getErrors().forEach(this::addError);
        other.getWarnings().forEach(this::addWarning);
        // Deep copy: each child is copied recursively, so changes to the copy leave the source
        // untouched. Null padded children are copied as null.
        other.getList().forEach(entry -> this.add(entry == null ? null : ValidationResult.create(entry)));
        other.getMap().forEach((k, v) -> this.add(k, (ValidationResult.create(v))));
    }

    @Nonnull
    @Override
    public ValidationResult add(int index, ValidationResult child) {
        // pad the list with null entries up to the requested index
        while (index >= childList.size()) {
            childList.add(null);
        }
        childList.set(index, child);
        return this;
    }

    @Nonnull
    @Override
    public ValidationResult add(ValidationResult child) {
        childList.add(child);
        return this;
    }

    @Nonnull
    @Override
    public ValidationResult add(String key, ValidationResult child) {
        // An existing child under the same key is replaced.
        childMap.put(key, child);
        return this;
    }

    @Nonnull
    @Override
    public ValidationResult add(String key, ValidationMessage errorMessage, @Nullable ValidationMessage warnMessage) {
        // The child node is new; with both messages null it is empty, and a later
        // removeEmptyChildren would drop it.
        var child = new ValidationResultImpl(errorMessage, warnMessage);
        this.add(key, child);
        return this;
    }

    @Nonnull
    @Override
    public ValidationResult add(int index, ValidationMessage errorMessage, @Nullable ValidationMessage warnMessage) {
        var child = new ValidationResultImpl(errorMessage, warnMessage);
        this.add(index, child);
        return this;
    }

    @Override
    public ValidationResult addError(ValidationMessage errorMsg) {
        errors.add(errorMsg);
        return this;
    }

    @Override
    public ValidationResult addWarning(ValidationMessage warning) {
        warnings.add(warning);
        return this;
    }

    @Nonnull
    @Override
    public List<ValidationMessage> getErrors() {
        return this.errors;
    }

    @Nonnull
    @Override
    public List<ValidationMessage> getWarnings() {
        return warnings;
    }

    @Nonnull
    @Override
    public Map<String, ValidationResult> getMap() {
        return childMap;
    }

    @Nonnull
    @Override
    public List<ValidationResult> getList() {
        return childList;
    }

    @Override
    public ValidationResult removeEmptyChildren() {
        // Iterates over a snapshot so that removals from childList do not disturb the loop.
        // Grandchildren are pruned first, so a child left with only empty descendants becomes
        // empty and is removed too. Null padding entries are skipped and stay in the list.
        var tempList = new ArrayList<>(childList);
        for (var current : tempList) {
            if (current == null) {
                continue;
            }
            current.removeEmptyChildren();
            if (!current.hasChildren() && current.getErrors().isEmpty() && current.getWarnings().isEmpty()) {
                childList.remove(current);
            }
        }

        // Keys are copied for the same reason before entries are removed from childMap.
        var keys = new HashSet<>(childMap.keySet());
        for (var key : keys) {
            var current = childMap.get(key);
            current.removeEmptyChildren();
            if (!current.hasChildren() && current.getErrors().isEmpty() && current.getWarnings().isEmpty()) {
                childMap.remove(key);
            }
        }
        return this;
    }

    @Override
    public boolean hasChildren() {
        // Null padding entries count, so a list holding only nulls still reports children.
        return !childList.isEmpty() || !childMap.isEmpty();
    }

    @Override
    public boolean isValid() {
        // Warnings do not affect validity, and null children count as valid.
        return errors.isEmpty() &&
                childMap.values().stream().allMatch(result -> result == null || result.isValid())
                && childList.stream().allMatch(result -> result == null || result.isValid());
    }

    @Override
    public boolean isContainsWarnings() {
        if(!warnings.isEmpty()) {
            return true;
        }
        if(childMap.values().stream().anyMatch(result -> result != null && result.isContainsWarnings())) {
            return true;
        }

        return childList.stream().anyMatch(result -> result != null && result.isContainsWarnings());
    }

    @Override
    public String asJson() {
        try {
            // Jackson's processing exceptions extend IOException, so serialization failures
            // surface wrapped in JsonSerializationFailedException.
            return jsonWriter.writeValueAsString(this);
        } catch (IOException e) {
            throw new JsonSerializationFailedException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof ValidationResult)) return false;
        ValidationResult that = (ValidationResult) other;
        // Compares content with any ValidationResult through its getters, so list order matters,
        // map order does not, and nodes of other implementations can be equal.
        if(!getMap().equals(that.getMap())) return false;
        if(!getList().equals(that.getList())) return false;
        if(!getWarnings().equals(that.getWarnings())) return false;
        return getErrors().equals(that.getErrors());
    }

    @Override
    public int hashCode() {
        // Hashes the same four collections that equals compares.
        return Objects.hash(errors, warnings, childMap, childList);
    }

    @Nonnull
    @Override
    public ValidationResult reduce() {
        // Works on a deep copy. List children are reduced but never removed, so their indexes
        // stay. Keyed children that are valid and free of warnings are dropped, and the rest are
        // reduced. For example, the map {a: no errors or warnings, b: one error} keeps only b.
        var copy = new ValidationResultImpl(this);
        copy.childList.replaceAll(child -> child == null ? null : child.reduce());
        var keys = new HashSet<>(copy.childMap.keySet());
        keys.forEach(key -> {
            if(copy.childMap.get(key).isValid() && ! copy.childMap.get(key).isContainsWarnings()) {
                copy.childMap.remove(key);
            }
        });
        // Putting values back under existing keys changes no structure, so iterating keySet while
        // doing so does not fail.
        copy.childMap.keySet().forEach(key -> {
            var reduced = copy.childMap.get(key).reduce();
            copy.childMap.put(key, reduced);
        });
        return copy;
    }

    @Nonnull
    @Override
    public ValidationResultImpl reduceToErrors() {
        // Same steps as reduce, but a keyed child is dropped whenever it is valid, even if it
        // holds warnings, while warnings on kept nodes remain. The return type is narrowed to
        // ValidationResultImpl.
        var copy = new ValidationResultImpl(this);
        copy.childList.replaceAll(child -> child == null ? null : child.reduceToErrors());
        var keys = new HashSet<>(copy.childMap.keySet());
        keys.forEach(key -> {
            if(copy.childMap.get(key).isValid()) {
                copy.childMap.remove(key);
            }
        });
        copy.childMap.keySet().forEach(key -> {
            var reduced = copy.childMap.get(key).reduceToErrors();
            copy.childMap.put(key, reduced);
        });
        return copy;
    }


}
