/*
 * Snapshot of a throwable as plain data: its class name, its message, up to ten stack lines and,
 * recursively, its cause. of(Throwable) walks the cause chain and builds one instance per
 * throwable, and the JSON creator rebuilds the same shape when a result is read back. No shown
 * method changes an instance after construction, and getStackTrace hands out only a read-only view
 * of the copied list.
 */
package de.priritor.atlasuser.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.ExceptionInfo;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plain-data {@link ExceptionInfo}, so results holding it can be written to and read from JSON.
 */
public class ExceptionInfoImpl implements ExceptionInfo {

    /**
     * Only the first lines of each stack are kept, which is enough to find the throwing code.
     */
    private static final int MAX_STACK_LINES = 10;

    private final String className;
    private final String message;
    private final List<String> stackTrace;
    private final ExceptionInfoImpl cause;

    @JsonCreator
    public ExceptionInfoImpl(@JsonProperty("className") String className,
                             @JsonProperty("message") @Nullable String message,
                             @JsonProperty("stackTrace") @Nullable List<String> stackTrace,
                             @JsonProperty("cause") @Nullable ExceptionInfoImpl cause) {
        this.className = className;
        this.message = message;
        // Copies the caller's list, so later changes to that list do not show here; a stack trace
        // missing from the JSON becomes an empty list rather than null.
        this.stackTrace = stackTrace == null ? Collections.emptyList() : new ArrayList<>(stackTrace);
        this.cause = cause;
    }

    /**
     * Describes the throwable and, in turn, its causes.
     */
    @Nonnull
    public static ExceptionInfoImpl of(@Nonnull Throwable throwable) {
        final List<String> lines = new ArrayList<>();
        final StackTraceElement[] elements = throwable.getStackTrace();
        // Stops at whichever ends first, the stack or the limit: a 25-frame stack keeps frames 0
        // to 9, and a 3-frame stack keeps all three.
        for (int i = 0; i < elements.length && i < MAX_STACK_LINES; i++) {
            lines.add(elements[i].toString());
        }
        final Throwable cause = throwable.getCause();
        // A cause that is the throwable itself is dropped, which ends the recursion in that case;
        // any other cause is described by this same method and nested as the cause.
        return new ExceptionInfoImpl(throwable.getClass().getName(), throwable.getMessage(), lines,
                cause == null || cause == throwable ? null : of(cause));
    }

    public String getClassName() {
        return className;
    }

    @Override
    @Nullable
    public String getMessage() {
        return message;
    }

    public List<String> getStackTrace() {
        return Collections.unmodifiableList(stackTrace);
    }

    @Nullable
    public ExceptionInfoImpl getCause() {
        return cause;
    }

    @Override
    public String toString() {
        // The message may be null and then prints as "null".
        return className + ": " + message;
    }
}
