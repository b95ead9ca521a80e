/*
 * Holds one regular expression with a replacement string and applies it to whole input values. The
 * constructor compiles the regex once and records whether it is usable, along with a message and
 * any compile exception. The instance apply uses that state. The static apply walks a sequence of
 * entries and returns the first full match rewritten, the first entry whose regex failed to
 * compile, or a no-match result. checkValid runs only the compile-failure check.
 */
package de.priritor.commons.util.regex;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.DEFAULT)
public class RegexAndReplacement {

    private final String regex;

    @Nullable
    private final String replacement;

    @Nullable
    private final String message;

    /**
     * Set only when Pattern.compile threw. The instance apply rethrows it, and both static methods
     * treat a non-null value as a broken entry.
     */
    private Exception exception = null;

    private Pattern pattern;

    private boolean regexIsValid;

    public RegexAndReplacement(@Nonnull RegexAndReplacement other) {
        // Copies by re-running the main constructor, so the pattern is compiled again and the
        // message and validity are derived afresh.
        this(other.getRegex(), other.getReplacement());
    }

    @JsonCreator
    public RegexAndReplacement(@JsonProperty("regex") String regex, @JsonProperty("replacement") String replacement) {
        this.regex = regex;

        String msg = null;
        // A null or blank regex is invalid without an exception: pattern stays null, the message
        // is "must be set", and apply then returns empty instead of throwing.
        if (regex == null || regex.trim().isEmpty()) {
            this.regexIsValid = false;
            msg = "must be set";
        } else {
            try {
                this.pattern = Pattern.compile(regex);
                this.regexIsValid = true;
            } catch (Exception e) {
                regexIsValid = false;
                msg = e.getMessage();
                exception = e;
            }
        }
        this.message = msg;
        this.replacement = replacement;
    }

    @Nonnull
    public String getRegex() {
        return regex;
    }

    @Nullable
    public String getReplacement() {
        return replacement;
    }

    @JsonIgnore
    @Nullable
    public String getMessage() {
        return message;
    }

    @JsonIgnore
    public boolean isRegexValid() {
        return regexIsValid;
    }

    @JsonIgnore
    public boolean isReplacementPresent() {
        // A blank replacement counts as absent, so validate fails and apply returns empty before
        // any matching is tried.
        return this.replacement != null && !this.replacement.trim().isEmpty();
    }

    @JsonIgnore
    public boolean validate() {
        return isRegexValid() && isReplacementPresent();
    }

    @Override
    public boolean equals(Object otherObj) {
        if (!(otherObj instanceof RegexAndReplacement)) return false;
        var other = (RegexAndReplacement) otherObj;

        // Only regex and replacement take part, since message, pattern and validity follow from
        // them in the constructor.
        return Objects.equals(regex, other.regex) && Objects.equals(replacement, other.replacement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(regex, replacement);
    }

    @JsonIgnore
    public Optional<String> apply(String value) throws Exception {

        if (exception != null) {
            throw exception;
        }

        if (!validate()) {
            return Optional.empty();
        }

        // matches() requires the whole value to match. With regex a(\d+) and replacement b$1, the
        // value a12 becomes b12, while xa12 yields empty. A null value makes the matcher throw
        // NullPointerException.
        if (!pattern.matcher(value).matches()) {
            return Optional.empty();
        }
        // replaceAll can throw, for instance when the replacement refers to a group the regex
        // lacks, such as $2 with a one-group regex.
        return Optional.of(pattern.matcher(value).replaceAll(replacement));
    }

    public static boolean allValid(List<RegexAndReplacement> regexAndReplacementList) {
        // True for an empty list. Unlike checkValid, it also rejects blank regexes and blank
        // replacements.
        return regexAndReplacementList.stream().allMatch(RegexAndReplacement::validate);
    }

    public static RegexAndReplacementResult apply(String value, Iterable<RegexAndReplacement> regexAndReplacements) {
        // Counts the entries passed so far; it becomes the position of the entry reported.
        int index = 0;
        for (var regexAndReplacement : regexAndReplacements) {
            // Stops at the first entry whose regex failed to compile, returning ok false with that
            // entry's index; the earlier entries were tried without a match.
            if (regexAndReplacement.exception != null) {
                return new RegexAndReplacementResult(
                        false,
                        null,
                        regexAndReplacement.message,
                        index,
                        null,
                        regexAndReplacement.regex,
                        regexAndReplacement.replacement);
            }
            try {
                var result = regexAndReplacement.apply(value);
                if (result.isPresent()) {
                    return new RegexAndReplacementResult(
                            true,
                            result.get(),
                            null,
                            index,
                            value,
                            regexAndReplacement.regex,
                            regexAndReplacement.replacement);
                }
            } catch (Exception e) {
                // Runtime failures of a usable entry, such as a bad group reference, propagate
                // wrapped with its pattern and the input rather than being returned as a result.
                throw new RegexAndReplacementException(regexAndReplacement.pattern, value, e);
            }
            index++;
        }

        // Reached when no entry matched, including an empty sequence or one whose entries were all
        // blank: ok stays true, and index -1 makes isMatched false.
        return new RegexAndReplacementResult(true, null, "no match", -1, value, null, null);
    }

    public static RegexAndReplacementResult checkValid(Iterable<RegexAndReplacement> regexAndReplacements) {
        int index = 0;
        for (var regexAndReplacement : regexAndReplacements) {
            if (regexAndReplacement.exception != null) {
                // Reports only compile failures, so entries with a blank regex or replacement pass
                // here.
                return new RegexAndReplacementResult(false, null, regexAndReplacement.message, index, null, null, null);
            }
            index++;
        }

        // Success reuses the no-match shape, with ok true and index -1.
        return new RegexAndReplacementResult(true, null, "no match", -1, null, null, null);
    }

    @Override
    public String toString() {
        return "RegexAndReplacement{" + "regex='" + regex + '\'' + ", replacement='" + replacement + '\'' + '}';
    }
}
