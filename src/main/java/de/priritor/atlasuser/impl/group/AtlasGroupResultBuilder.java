/*
 * Mutable collector for the outcome of one group operation, filled step by step by an adapter and
 * turned into an ImmutableAtlasGroupResult by build(). Each setter returns the builder for
 * chaining. Messages pile up in the order they are added, while every other field keeps the last
 * value set.
 */
package de.priritor.atlasuser.impl.group;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.commons.util.StringUtil;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the outcome of one group operation. The result counts as successful as long as no error
 * type is set.
 */
public class AtlasGroupResultBuilder {

    /**
     * Fixed at construction; every other field may stay null until build().
     */
    private final AtlasGroupReference reference;
    private AtlasGroupResult.Operation operation;
    private AtlasGroup inputGroup;
    private AtlasGroup initialGroup;
    private AtlasGroup resultingGroup;
    private AtlasGroupResult.ErrorType errorType;
    /**
     * Messages in the order added. build() copies them, so later calls on the builder do not
     * change a result that was already built.
     */
    private final List<String> messages = new ArrayList<>();
    private ExceptionInfo exceptionInfo;

    public AtlasGroupResultBuilder(@Nonnull AtlasGroupReference reference) {
        this.reference = reference;
    }

    public AtlasGroupResultBuilder inputGroup(AtlasGroup inputGroup) {
        this.inputGroup = inputGroup;
        return this;
    }

    public AtlasGroupResultBuilder initialGroup(AtlasGroup initialGroup) {
        this.initialGroup = initialGroup;
        return this;
    }

    public AtlasGroupResultBuilder resultingGroup(AtlasGroup resultingGroup) {
        this.resultingGroup = resultingGroup;
        return this;
    }

    public AtlasGroupResultBuilder operation(AtlasGroupResult.Operation operation) {
        this.operation = operation;
        return this;
    }

    public AtlasGroupResult.Operation getOperation() {
        return operation;
    }

    public AtlasGroupResultBuilder errorType(AtlasGroupResult.ErrorType errorType) {
        this.errorType = errorType;
        return this;
    }

    /**
     * Adds a message; null or empty messages are ignored.
     */
    public AtlasGroupResultBuilder errorString(String errorString) {
        if (!StringUtil.isNullOrEmpty(errorString)) {
            messages.add(errorString);
        }
        return this;
    }

    /**
     * Also adds the exception's message when no message was recorded yet.
     */
    public AtlasGroupResultBuilder exceptionInfo(@Nonnull ExceptionInfo exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
        // Emptiness is checked before adding, so a message set earlier stays first and the
        // exception's message is not added on top of it. A null or empty exception message is
        // dropped by errorString.
        if (messages.isEmpty()) {
            errorString(exceptionInfo.getMessage());
        }
        return this;
    }

    public AtlasGroupResult build() {
        // Success is derived only from errorType being unset, so messages alone do not make a
        // result fail. An empty message list is passed on as null.
        return new ImmutableAtlasGroupResult(reference, errorType == null, operation, inputGroup, initialGroup,
                resultingGroup, errorType, messages.isEmpty() ? null : new ArrayList<>(messages), exceptionInfo);
    }
}
