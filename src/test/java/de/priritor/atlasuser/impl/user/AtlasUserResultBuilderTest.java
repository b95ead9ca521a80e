/*
 * Checks how the AtlasUserResult builder settles a result's operation and its success and modified
 * flags, and how ExceptionToResultBuilderMapper turns exceptions into failed results. A builder
 * with nothing set yields NOT_MODIFIED, updatedIfNotAdded yields UPDATED unless ADDED is already
 * set, and setting an error type turns the operation into FAILED, which is neither successful nor
 * modified. The mapper keeps the builder's simulated flag and records the exception's message; an
 * exception without a message gives an empty message list.
 */
package de.priritor.atlasuser.impl.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;

import de.priritor.atlasuser.api.exception.AtlasUserNotUniqueException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType;
import de.priritor.atlasuser.api.user.AtlasUserResult.Operation;
import de.priritor.atlasuser.impl.ExceptionToResultBuilderMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class AtlasUserResultBuilderTest {

    /**
     * A reference by name in directory 1, shared by every result built here.
     */
    private static final AtlasUserReference ALICE = AtlasUserReference.create("ATTR_NAME", "alice", 1);

    @Test
    void operationDecidesSuccessAndModifiedAndSimulatedIsKept() {
        // With no operation and no error set, the builder defaults to NOT_MODIFIED and
        // ErrorType.NONE, which counts as a success.
        AtlasUserResult untouched = AtlasUserResult.builder(ALICE).build();
        assertEquals(Operation.NOT_MODIFIED, untouched.getOperation());
        assertTrue(untouched.isSuccess());
        assertFalse(untouched.isModified());
        assertEquals(ErrorType.NONE, untouched.getErrorType());

        AtlasUserResult updated = AtlasUserResult.builder(ALICE).simulated(true).updatedIfNotAdded().build();
        assertEquals(Operation.UPDATED, updated.getOperation());
        assertTrue(updated.isModified());
        assertTrue(updated.isSimulated());

        // updatedIfNotAdded leaves an operation already set to ADDED in place, and simulated stays
        // false when it is not set.
        AtlasUserResult added = AtlasUserResult.builder(ALICE).operation(Operation.ADDED).updatedIfNotAdded().build();
        assertEquals(Operation.ADDED, added.getOperation());
        assertFalse(added.isSimulated());

        // an error after a change turns the result into a failure that no longer counts as modified
        AtlasUserResult failed = AtlasUserResult.builder(ALICE).updatedIfNotAdded()
                .errorType(ErrorType.VALIDATION_FAILED).errorString("bad email").build();
        assertEquals(Operation.FAILED, failed.getOperation());
        assertFalse(failed.isSuccess());
        assertFalse(failed.isModified());
        // The error string becomes the single entry of the message list.
        assertEquals(List.of("bad email"), failed.getMessages().orElseThrow());
    }

    @Test
    void exceptionsMapToErrorTypes() {
        assertMapped(new UserNotFoundException("User <alice> does not exist"), ErrorType.NOT_FOUND, "User <alice> does not exist", false);
        // Passing null skips the text comparison for this exception, so only the one-message rule
        // is checked.
        assertMapped(new DirectoryNotFoundException(7L), ErrorType.DIRECTORY_NOT_FOUND, null, false);
        // The not-unique case gets a fixed message of the mapper's, not the exception's own text.
        assertMapped(new AtlasUserNotUniqueException("2 users"), ErrorType.NOT_UNIQUE, "User is not unique", false);
        assertMapped(new AttributeNotSearchableException("ATTR_X"), ErrorType.INVALID_SEARCH_ATTRIBUTE, "ATTR_X", false);
        // Only this generic exception is expected to carry exception info, and that info's message
        // must equal the exception's message.
        assertMapped(new IllegalStateException("host down", new RuntimeException("cause")), ErrorType.OPERATION_FAILED, "host down", true);

        // an exception without a message still fails, without an empty message
        AtlasUserResult noMessage = ExceptionToResultBuilderMapper.map(AtlasUserResult.builder(ALICE), new NullPointerException()).build();
        assertEquals(ErrorType.OPERATION_FAILED, noMessage.getErrorType());
        assertEquals(Operation.FAILED, noMessage.getOperation());
        // The message list is present but empty, unlike the single entry the mapped exceptions
        // above get.
        assertEquals(List.of(), noMessage.getMessages().orElseThrow());
    }

    private static void assertMapped(Exception e, ErrorType type, String message, boolean withExceptionInfo) {
        // simulated(true) is set before mapping, so the assertion below proves the mapper keeps
        // the flag.
        AtlasUserResult result = ExceptionToResultBuilderMapper.map(AtlasUserResult.builder(ALICE).simulated(true), e).build();
        // e.toString() labels a failing assertion with the exception under test.
        assertEquals(type, result.getErrorType(), e.toString());
        assertEquals(Operation.FAILED, result.getOperation());
        assertFalse(result.isSuccess());
        assertTrue(result.isSimulated());
        // one message, the exception's own where it has one (null: a message of the mapper's)
        List<String> messages = result.getMessages().orElseThrow();
        assertEquals(1, messages.size(), messages.toString());
        if (message != null) {
            assertEquals(message, messages.get(0));
        }
        assertEquals(withExceptionInfo, result.getExceptionInfo().isPresent());
        // Runs only when exception info is present, and then compares its message with the
        // expected one.
        result.getExceptionInfo().ifPresent(info -> assertEquals(message, info.getMessage()));
    }
}
