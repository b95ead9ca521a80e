/*
 * Accumulates the outcome of one user operation for a fixed AtlasUserReference: the input, initial
 * and resulting users, messages and error details. It then turns them into an
 * ImmutableAtlasUserResult. The operation starts as NOT_MODIFIED, and every error setter
 * (errorType, errorString, exceptionInfo) forces it to FAILED. A later call to operation or
 * updatedIfNotAdded can overwrite that, so the order of calls decides the final state.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.StringUtil;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AtlasUserResultBuilder
{
	private final AtlasUserReference atlasUserReference;
	/**
	 * Marks a dry run; this builder only passes the flag into the result and does not act on it.
	 */
	private boolean simulated = false;

	private AtlasUserResult.Operation operation = AtlasUserResult.Operation.NOT_MODIFIED;
	private AtlasUser inputUser;
	private AtlasUser initialUser;
	private AtlasUser resultingUser;
	private AtlasUserResult.ErrorType errorType = AtlasUserResult.ErrorType.NONE;

	private List<String> messages = new ArrayList<>();
	private ExceptionInfo exceptionInfo;
	private ImmutableAtlasUserResult removeInOtherResult = null;

	public AtlasUserResultBuilder(AtlasUserReference atlasUserReference)
	{
		this.atlasUserReference = atlasUserReference;

	}

	public AtlasUserResultBuilder simulated(boolean simulated)
	{
		this.simulated = simulated;
		return this;
	}

	public AtlasUserResultBuilder operation(AtlasUserResult.Operation operation)
	{
		this.operation = operation;
		return this;
	}

	public AtlasUserResultBuilder updatedIfNotAdded()
	{
		// ADDED survives; any other operation, including NOT_MODIFIED and FAILED, becomes UPDATED.
		if (operation != AtlasUserResult.Operation.ADDED)
		{
			operation = AtlasUserResult.Operation.UPDATED;
		}

		return this;
	}

	public AtlasUserResult.Operation getOperation()
	{
		return operation;
	}

	public AtlasUserResultBuilder inputUser(AtlasUser inputUser)
	{
		this.inputUser = inputUser;
		return this;
	}

	public AtlasUserResultBuilder initialUser(AtlasUser initialUser)
	{
		this.initialUser = initialUser;
		return this;
	}

	public AtlasUserResultBuilder resultingUser(AtlasUser resultingUser)
	{
		this.resultingUser = resultingUser;
		return this;
	}

	public AtlasUserResultBuilder errorType(AtlasUserResult.ErrorType errorType)
	{
		this.errorType = errorType;
		this.operation = AtlasUserResult.Operation.FAILED;
		return this;
	}

	public AtlasUserResultBuilder errorString(String errorString)
	{
		addMessage(errorString);
		operation = AtlasUserResult.Operation.FAILED;
		return this;
	}

	@Nonnull
	public AtlasUserResultBuilder addMessage(@Nonnull String message)
	{
		// Messages that StringUtil.isNullOrEmpty flags are dropped silently, so errorString with
		// such a message only sets FAILED.
		if (!StringUtil.isNullOrEmpty(message))
		{
			this.messages.add(message);
		}
		return this;
	}

	public AtlasUserResultBuilder messages(List<String> messages)
	{
		// Copy messages for sure
		this.messages = new ArrayList<>(messages);
		return this;
	}


	@Nonnull
	public AtlasUserResultBuilder exceptionInfo(@Nonnull ExceptionInfo exceptionInfo)
	{
		this.exceptionInfo = exceptionInfo;
		this.operation = AtlasUserResult.Operation.FAILED;

		// Automatically add errorType, operation and error Messages if forgotten
		if (this.messages.isEmpty())
		{
			errorString(exceptionInfo.getMessage());
		}

		// An error type set earlier is kept; otherwise OPERATION_FAILED is filled in.
		if (this.errorType == null || this.errorType == AtlasUserResult.ErrorType.NONE)
		{
			errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
		}

		if (this.operation == null)
		{
			this.operation = AtlasUserResult.Operation.FAILED;
		}
		return this;
	}


	public AtlasUserResultBuilder removeInOtherResult(AtlasUserResult removeInOtherResult)
	{
		this.removeInOtherResult = ImmutableAtlasUserResult.from(removeInOtherResult);
		return this;
	}


	public AtlasUserResult build()
	{
		// The reference is the only required part; every other field may still be null or at its
		// default when the result is built.
		Objects.requireNonNull(atlasUserReference);
		return new ImmutableAtlasUserResult(atlasUserReference, simulated, operation, inputUser, initialUser,
				resultingUser, errorType, messages, exceptionInfo, removeInOtherResult);
	}


}
