/*
 * Checks RegexAndReplacement.apply over an ordered list of rules: the first rule whose regex
 * matches the whole input wins, its index is reported, and its replacement may refer to capture
 * groups. An invalid regex ends the scan with a result that is neither ok nor matched and carries
 * that rule's index; checkValid and allValid report the same rule. Without a match the input is
 * kept as it was, and validate rejects a blank regex or a blank replacement.
 */
package de.priritor.commons.util.regex;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegexAndReplacementTest {

    @Test
    void theFirstWholeMatchWinsAndItsReplacementResolvesGroups() {
        // Rule 0 matches only part of the input, so it loses even though it comes first; rule 2
        // would match anything but is never reached because rule 1 wins.
        List<RegexAndReplacement> rules = List.of(
                new RegexAndReplacement("a", "never"),
                new RegexAndReplacement("(\\w+)@old\\.example", "$1@new.example"),
                new RegexAndReplacement(".*", "fallback"));

        RegexAndReplacementResult result = RegexAndReplacement.apply("alice@old.example", rules);

        assertTrue(result.isMatched());
        assertEquals(1, result.getIndex());
        // $1 resolves to alice, the word captured before @old.example.
        assertEquals("alice@new.example", result.getResult());
    }

    @Test
    void anInvalidRegexStopsTheScanAndNoMatchKeepsTheInput() {
        // Rule 0 simply does not match; rule 1 has an unclosed group, so the scan stops there and
        // reports index 1.
        List<RegexAndReplacement> rules = List.of(new RegexAndReplacement("x", "y"), new RegexAndReplacement("(", "z"));

        RegexAndReplacementResult failed = RegexAndReplacement.apply("value", rules);
        assertFalse(failed.isOk());
        assertFalse(failed.isMatched());
        assertEquals(1, failed.getIndex());
        assertEquals(1, RegexAndReplacement.checkValid(rules).getIndex());
        assertFalse(RegexAndReplacement.allValid(rules));

        RegexAndReplacementResult none = RegexAndReplacement.apply("value", List.of(new RegexAndReplacement("x", "y")));
        assertTrue(none.isOk());
        assertFalse(none.isMatched());
        assertEquals("value", none.getInputValue());
    }

    @Test
    void aBlankReplacementIsNotValid() {
        assertFalse(new RegexAndReplacement("a", " ").validate());
        assertFalse(new RegexAndReplacement(" ", "b").validate());
        assertTrue(new RegexAndReplacement("a", "b").validate());
    }
}
