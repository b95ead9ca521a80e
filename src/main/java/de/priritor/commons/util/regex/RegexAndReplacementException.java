/*
 * Unchecked exception thrown when applying a compiled regex to a value fails; its message names
 * the pattern and the value, and it keeps the cause.
 */
package de.priritor.commons.util.regex;

import jakarta.annotation.Nonnull;

import java.util.regex.Pattern;

public class RegexAndReplacementException extends RuntimeException {

    public RegexAndReplacementException(@Nonnull Pattern pattern, @Nonnull String value, Exception e) {
        super("Processing regex " + pattern + " with value " + value + " failed.", e);
    }
}
