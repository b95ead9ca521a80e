/*
 * Records the outcome of one group operation: the reference, a success flag, the operation
 * performed, the input, initial and resulting groups, an error type, messages and exception
 * details. The package-private constructor stamps the current time and derives modified from the
 * operation. The Jackson constructor instead takes both values as stored, so a JSON round trip
 * keeps them unchanged. Jackson reads and writes the fields directly rather than the getters, and
 * leaves null fields out of the JSON. from turns any AtlasGroupResult into this class, and
 * fromJson parses one from a JSON string.
 */
package de.priritor.atlasuser.impl.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.impl.ExceptionInfoImpl;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Simple immutable class implementing the {@link AtlasGroupResult} interface
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasGroupResult implements AtlasGroupResult {
    /**
     * Shared by every fromJson call; it is only read from and never reconfigured after creation.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final AtlasGroupReference reference;
    private final boolean success;
    private final boolean modified;
    /**
     * Milliseconds since the epoch at the moment the result object was built.
     */
    private final long timestamp;
    private final Operation operation;
    private final AtlasGroup inputGroup;
    private final AtlasGroup initialGroup;
    private final AtlasGroup resultingGroup;
    private final ErrorType errorType;
    private final List<String> messages;
    private final ExceptionInfo exceptionInfo;

    /**
     * Constructor
     *
     * @param reference    {@link AtlasGroupReference} identifying the group
     * @param success      if a success state was encountered
     * @param operation    possible {@link Operation} as a result
     * @param inputGroup   the input group from the creator
     * @param initialGroup original group before the request was performed
     * @param resultingGroup possible resulting group
     * @param errorType    possible {@link ErrorType} describing the exception type
     * @param messages possible {@link List} of messages
     * @param exceptionInfo {@link ExceptionInfo} describing the exception
     */
    ImmutableAtlasGroupResult(@Nonnull AtlasGroupReference reference, boolean success, @Nullable Operation operation, @Nullable AtlasGroup inputGroup, @Nullable AtlasGroup initialGroup, @Nullable AtlasGroup resultingGroup, @Nullable ErrorType errorType, @Nullable List<String> messages, @Nullable ExceptionInfo exceptionInfo) {
        this.reference = reference;
        this.success = success;
        this.operation = operation;
        this.inputGroup = inputGroup;
        this.initialGroup = initialGroup;
        this.resultingGroup = resultingGroup;
        this.errorType = errorType;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;
        // Set here rather than passed in, so each result built through this constructor, including
        // one made by from, gets the current time.
        timestamp = System.currentTimeMillis();
        // True only for ADDED, DELETED, UPDATED, MEMBER_ADDED and MEMBER_REMOVED; any other
        // operation, or null, gives false. It does not depend on success, so a result can carry an
        // error and still be marked modified.
        modified = operation == AtlasGroupResult.Operation.ADDED || operation == AtlasGroupResult.Operation.DELETED || operation == Operation.UPDATED || operation == Operation.MEMBER_ADDED || operation == Operation.MEMBER_REMOVED;
    }

    /**
     * Jackson constructor
     */
    @JsonCreator
    public ImmutableAtlasGroupResult(@Nonnull @JsonProperty("reference") ImmutableAtlasGroupReference reference,
                                     @JsonProperty("success") boolean success,
                                     @Nullable @JsonProperty("operation") Operation operation,
                                     @Nullable @JsonProperty("inputGroup") ImmutableAtlasGroup inputGroup,
                                     @Nullable @JsonProperty("initialGroup") ImmutableAtlasGroup initialGroup,
                                     @Nullable @JsonProperty("resultingGroup") ImmutableAtlasGroup resultingGroup,
                                     @Nullable @JsonProperty("errorType") ErrorType errorType,
                                     @Nullable @JsonProperty("messages") List<String> messages,
                                     @Nullable @JsonProperty("exceptionInfo") ExceptionInfoImpl exceptionInfo,
                                     @JsonProperty("modified") boolean modified,
                                     @JsonProperty("timestamp") long timestamp) {
        // modified and timestamp are taken from the JSON as given instead of being derived. If
        // those properties are missing, Jackson's defaults for primitives give false and 0.
        this.reference = reference;
        this.success = success;
        this.operation = operation;
        this.inputGroup = inputGroup;
        this.initialGroup = initialGroup;
        this.resultingGroup = resultingGroup;
        this.errorType = errorType;
        this.messages = messages;
        this.exceptionInfo = exceptionInfo;
        this.modified = modified;
        this.timestamp = timestamp;
    }

    /**
     * Returns an {@link ImmutableAtlasGroupResult} from the given parameter
     *
     * @param other the {@link AtlasGroupResult} instance to get the values from
     * @return a new {@link ImmutableAtlasGroupResult} instance, {@code other} itself if it already is one, or null if other is null
     */
    static ImmutableAtlasGroupResult from(AtlasGroupResult other) {
        if (other == null) {
            return null;
        }

        // Returns the same instance rather than a copy.
        if (other instanceof ImmutableAtlasGroupResult) {
            return (ImmutableAtlasGroupResult) other;
        }

        // Unwraps each Optional to null. modified is then recomputed from the operation and the
        // timestamp is reset to now, so other's isModified and getTimestamp values are not carried
        // over.
        return new ImmutableAtlasGroupResult(other.getReference(), other.isSuccess(), other.getOperation().orElse(null), other.getInputGroup().orElse(null), other.getInitialGroup().orElse(null), other.getResultingGroup().orElse(null), other.getErrorType().orElse(null), other.getMessages().orElse(null), other.getExceptionInfo().orElse(null));
    }

    public static ImmutableAtlasGroupResult fromJson(String json) {
        try {
            // With field visibility ANY and getters off, the JSON keys are the field names, which
            // match the JsonProperty names of the Jackson constructor. The interface-typed fields
            // are read back as the concrete types named there.
            return objectMapper.readValue(json, ImmutableAtlasGroupResult.class);
        } catch (IOException e) {
            // Any parse or mapping failure is rethrown unchecked, so callers do not have to handle
            // IOException.
            throw new AtlasUserRuntimeException(e);
        }
    }

    @Nonnull
    @Override
    public AtlasGroupReference getReference() {
        return reference;
    }

    @Nonnull
    @Override
    public Optional<Operation> getOperation() {
        // The nullable fields come from the constructor arguments or from properties absent in the
        // JSON; the getters expose them as empty Optionals instead of null.
        return Optional.ofNullable(operation);
    }

    @Nonnull
    @Override
    public Optional<AtlasGroup> getInputGroup() {
        return Optional.ofNullable(inputGroup);
    }

    @Nonnull
    @Override
    public Optional<AtlasGroup> getInitialGroup() {
        return Optional.ofNullable(initialGroup);
    }

    @Nonnull
    @Override
    public Optional<AtlasGroup> getResultingGroup() {
        return Optional.ofNullable(resultingGroup);
    }

    @Nonnull
    @Override
    public Optional<ExceptionInfo> getExceptionInfo() {
        return Optional.ofNullable(exceptionInfo);
    }

    @Nonnull
    @Override
    public Optional<List<String>> getMessages() {
        return Optional.ofNullable(messages);
    }

    @Nonnull
    @Override
    public Optional<ErrorType> getErrorType() {
        return Optional.ofNullable(errorType);
    }

    @Override
    public boolean isSuccess() {
        // Stored exactly as the builder or the JSON supplied it; it is not derived from errorType.
        return success;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
