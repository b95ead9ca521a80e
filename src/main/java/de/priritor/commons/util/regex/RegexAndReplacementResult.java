/*
 * Immutable outcome of applying or checking a list of regex replacements. ok false means an
 * entry's regex failed to compile, and index is then that entry's position. ok true with index -1
 * means no entry matched; with a non-negative index, that entry's rewritten value is in result.
 * Values are readable as public fields or through getters.
 */
package de.priritor.commons.util.regex;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import jakarta.annotation.Nullable;

@JsonAutoDetect
public class RegexAndReplacementResult {

    public final boolean ok;

    public final String result;
    public final String message;
    public final int index;

    public final String inputValue;
    public final String regex;
    public final String replacement;

    public RegexAndReplacementResult(
            boolean ok,
            @Nullable String result,
            @Nullable String message,
            int index,
            @Nullable String inputValue,
            @Nullable String regex,
            @Nullable String replacement) {
        this.ok = ok;
        this.result = result;
        this.message = message;
        this.index = index;
        this.inputValue = inputValue;
        this.regex = regex;
        this.replacement = replacement;
    }

    public boolean isOk() {
        return ok;
    }

    @Nullable
    public String getResult() {
        return result;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public int getIndex() {
        return index;
    }

    /**
     * A match at position 0 gives true; a compile failure at 0 gives false through ok, and no
     * match gives false through index -1.
     */
    public boolean isMatched() {
        return index >= 0 && isOk();
    }

    @Nullable
    public String getInputValue() {
        return inputValue;
    }

    @Nullable
    public String getRegex() {
        return regex;
    }

    @Nullable
    public String getReplacement() {
        return replacement;
    }
}
