package de.priritor.atlasuser.api.user;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Constants shared by the user and group adapters.
 */
public final class AtlasUserKeys {

    /**
     * Returned where a timestamp is asked for but none is recorded. Real timestamps are positive.
     */
    public static final long NO_TIMESTAMP_AVAILABLE = -1L;

    /**
     * Attributes whose names start with one of these belong to a host application (or an add-on in
     * it) and are read and written by the application attribute adapters, never as Crowd
     * attributes.
     */
    public static final Collection<String> APPLICATION_PREFIXES = Collections.unmodifiableList(
            Arrays.asList("JIRA.", "CONFLUENCE.", "BITBUCKET.", "BAMBOO.", "FECRU.", "COMMUNARDO_UP."));

    /**
     * The class holds only constants. It is final with a private constructor, so it is never
     * instantiated or subclassed.
     */
    private AtlasUserKeys() {
    }
}
