package de.priritor.userdeactivator.email.objects;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A user the auto-deactivation run could not process, as listed in the report email with the
 * messages of its result.
 */
public class UserProcessedWithErrors extends ProcessedUser {
    private static final String UNKNOWN_ERROR = "unknown error";

    private final List<String> errorMessages;

    public UserProcessedWithErrors(UserProfile userProfile, Optional<AtlasUser> atlasUser, AtomicLong lastActivityTs,
                                   AtlasUserResult atlasUserResult, ApplicationProperties applicationProperties) {
        super(userProfile, atlasUser, lastActivityTs, applicationProperties);
        // A null result counts as one without messages.
        Optional<List<String>> messages = atlasUserResult == null ? Optional.empty() : atlasUserResult.getMessages();
        // Wraps the result's list without copying it; callers cannot modify it through this
        // object.
        this.errorMessages = Collections.unmodifiableList(messages.orElse(Collections.emptyList()));
    }

    /** The messages of the failed result; may be empty. */
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    /** The messages joined with "; ", or "unknown error" when the result has none. */
    public String getErrorMessage() {
        // For example, ["timeout", "locked"] gives "timeout; locked".
        return errorMessages.isEmpty() ? UNKNOWN_ERROR : String.join("; ", errorMessages);
    }
}
