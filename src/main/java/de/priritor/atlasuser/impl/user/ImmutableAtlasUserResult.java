/*
 * Holds the outcome of one operation on a user as a value object that can be serialized to and
 * read back from JSON. Jackson reads and writes the fields directly, because getters are hidden
 * from auto-detection and null fields are left out. There are two construction paths. The
 * package-private constructor stamps the current time and derives the modified flag from the
 * operation. The JSON creator takes both values back from the serialized form. Both paths compute
 * the diff between the initial and resulting user, and the formatted timestamp, from the stored
 * values, so neither is taken from the JSON.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.DiffUtil;
import de.priritor.atlasuser.impl.ExceptionInfoImpl;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Because field visibility is ANY and getter visibility is NONE, every non-null instance field is
 * written, including the derived diff and timestampAsString. Fields marked JsonIgnore and static
 * fields are not written.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableAtlasUserResult implements AtlasUserResult {
	private final AtlasUserReference reference;
	private final boolean modified;
	private final long timestamp;
	private final boolean simulated;
	private final AtlasUserResult.Operation operation;
	private final AtlasUser inputUser;
	private final AtlasUser initialUser;
	private final AtlasUser resultingUser;
	private final JsonNode diff;
	private final AtlasUserResult.ErrorType errorType;
	private final List<String> messages;
	private final ExceptionInfo exceptionInfo;
	/**
	 * Nested result of the same type, which from converts recursively, so a chain of results is
	 * turned into immutable instances all the way down.
	 */
	private final ImmutableAtlasUserResult removeInOtherResult;
	private static final ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Derived in both constructors from timestamp through dateFormat, using the JVM default time
	 * zone; for timestamp 0 under UTC it reads "1970-01-01T00:00:00Z".
	 */
	private final String timestampAsString;
	/**
	 * One formatter per instance, so no SimpleDateFormat is shared between threads; it is excluded
	 * from JSON.
	 */
	@JsonIgnore
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");

	/**
	 * Returns null for null and returns the same instance when it is already immutable. Any other
	 * implementation is rebuilt through the package constructor, so the copy gets the conversion
	 * time as its timestamp and a modified flag recomputed from the operation, not the source's
	 * values.
	 */
	static ImmutableAtlasUserResult from(@Nullable AtlasUserResult other) {
		if (other == null) {
			return null;
		} else {
			if (other instanceof ImmutableAtlasUserResult) {
				return (ImmutableAtlasUserResult) other;
			}

			// Unwraps each Optional to null so that absent values stay absent in the copy.
			return new ImmutableAtlasUserResult(other.getReference(), other.isSimulated(), other.getOperation(),
					other.getInputUser().orElse(null), other.getInitialUser().orElse(null),
					other.getResultingUser().orElse(null), other.getErrorType(),
					(List) other.getMessages().orElse(null), other.getExceptionInfo().orElse(null),
					from(other.getRemoveInOtherResult().orElse(null)));
		}
	}

	ImmutableAtlasUserResult(@Nonnull AtlasUserReference reference, boolean simulated,
			@Nonnull AtlasUserResult.Operation operation, @Nullable AtlasUser inputUser,
			@Nullable AtlasUser initialUser, @Nullable AtlasUser resultingUser,
			@Nonnull AtlasUserResult.ErrorType errorType, @Nullable List<String> messages,
			@Nullable ExceptionInfo exceptionInfo, @Nullable ImmutableAtlasUserResult removeInOtherResult) {
		this.reference = reference;
		this.simulated = simulated;
		this.inputUser = inputUser;
		this.initialUser = initialUser;
		this.resultingUser = resultingUser;
		this.operation = operation;
		this.errorType = errorType;
		this.messages = messages;
		this.exceptionInfo = exceptionInfo;
		this.removeInOtherResult = removeInOtherResult;
		// Set before timestampAsString because the formatted string is derived from it.
		this.timestamp = System.currentTimeMillis();
		this.timestampAsString = this.dateFormat.format(new Date(this.timestamp));
		// Derived from the operation alone, unlike the JSON creator, which trusts the serialized
		// flag.
		this.modified = AtlasUserResult.isModified(operation);
		// Computed eagerly once at construction, so getDiff only wraps the stored node.
		this.diff = DiffUtil.diff(initialUser, resultingUser);
	}

	/**
	 * Used by Jackson and fromJson; the concrete parameter types tell Jackson which classes to
	 * instantiate for the interface-typed fields.
	 */
	@JsonCreator
	public ImmutableAtlasUserResult(@JsonProperty("reference") @Nonnull ImmutableAtlasUserReference reference,
			@JsonProperty("simulated") @Nullable Boolean simulated,
			@JsonProperty("operation") @Nonnull AtlasUserResult.Operation operation,
			@JsonProperty("inputUser") @Nullable ImmutableAtlasUser inputUser,
			@JsonProperty("initialUser") @Nullable ImmutableAtlasUser initialUser,
			@JsonProperty("resultingUser") @Nullable ImmutableAtlasUser resultingUser,
			@JsonProperty("errorType") @Nonnull AtlasUserResult.ErrorType errorType,
			@JsonProperty("messages") @Nullable List<String> messages,
			@JsonProperty("exceptionInfo") @Nullable ExceptionInfoImpl exceptionInfo,
			@JsonProperty("modified") boolean modified, @JsonProperty("timestamp") long timestamp,
			@JsonProperty("removeInOtherResult") @Nullable ImmutableAtlasUserResult removeInOtherResult) {
		// A missing "simulated" property arrives as null and is treated as false.
		if (simulated != null) {
			this.simulated = simulated;
		} else {
			this.simulated = false;
		}

		this.operation = operation;
		this.errorType = errorType;
		this.reference = reference;
		this.inputUser = inputUser;
		this.initialUser = initialUser;
		this.resultingUser = resultingUser;
		this.messages = messages;
		this.exceptionInfo = exceptionInfo;
		this.modified = modified;
		// Keeps the original time, so a round trip through JSON preserves timestamp and
		// timestampAsString.
		this.timestamp = timestamp;
		this.removeInOtherResult = removeInOtherResult;
		this.diff = DiffUtil.diff(initialUser, resultingUser);
		this.timestampAsString = this.dateFormat.format(new Date(timestamp));
	}

	/**
	 * Any IOException from Jackson, including malformed JSON, is rethrown unchecked as
	 * AtlasUserRuntimeException.
	 */
	public static ImmutableAtlasUserResult fromJson(String json) {
		try {
			return objectMapper.readValue(json, ImmutableAtlasUserResult.class);
		} catch (IOException e) {
			throw new AtlasUserRuntimeException(e);
		}
	}

	@Nonnull
	public AtlasUserReference getReference() {
		return this.reference;
	}

	@Nonnull
	public AtlasUserResult.Operation getOperation() {
		return this.operation;
	}

	@Nonnull
	public Optional<AtlasUser> getInputUser() {
		return Optional.ofNullable(this.inputUser);
	}

	@Nonnull
	public Optional<AtlasUser> getInitialUser() {
		return Optional.ofNullable(this.initialUser);
	}

	@Nonnull
	public Optional<AtlasUser> getResultingUser() {
		return Optional.ofNullable(this.resultingUser);
	}

	@Nonnull
	public Optional<ExceptionInfo> getExceptionInfo() {
		return Optional.ofNullable(this.exceptionInfo);
	}

	@Nonnull
	public Optional<List<String>> getMessages() {
		return Optional.ofNullable(this.messages);
	}

	@Nonnull
	public AtlasUserResult.ErrorType getErrorType() {
		return this.errorType;
	}

	@Nonnull
	public Optional<AtlasUserResult> getRemoveInOtherResult() {
		return Optional.ofNullable(this.removeInOtherResult);
	}

	public boolean isSimulated() {
		return this.simulated;
	}

	public boolean isModified() {
		return this.modified;
	}

	@JsonIgnore
	public boolean isNotFound() {
		return this.errorType == AtlasUserResult.ErrorType.NOT_FOUND;
	}

	/**
	 * Depends only on the operation: a result with an error type other than NOT_FOUND still counts
	 * as success unless the operation is FAILED.
	 */
	@JsonIgnore
	public boolean isSuccess() {
		return this.operation != AtlasUserResult.Operation.FAILED;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	@Nonnull
	public String getTimestampAsString() {
		return this.timestampAsString;
	}

	@Nonnull
	public Optional<JsonNode> getDiff() {
		return Optional.ofNullable(this.diff);
	}
}
