/*
 * Checks ValidationResult as a tree of named and indexed entries: a nested result that only warns
 * leaves the whole tree valid, while an error at any entry makes it invalid. Adding at index 2
 * pads the list with null entries in front of it. reduce keeps the entries with errors or warnings
 * and drops the fully valid ones, while reduceToErrors keeps only errors; both leave the original
 * result unchanged.
 */
package de.priritor.commons.validate;

import de.priritor.commons.validate.api.ValidationResult;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValidationResultTest {

    @Test
    void errorsAnywhereInTheTreeMakeItInvalidWhileWarningsDoNot() {
        ValidationResult result = ValidationResult.create();
        // A null error with a warning text records a warning only, so the tree stays valid.
        result.add("general", ValidationResult.create().add("cron", null, "runs rarely"));
        assertTrue(result.isValid());
        assertTrue(result.isContainsWarnings());

        result.add(2, "no group selected");
        assertNull(result.getList().get(0), "an index pads the list with empty entries");
        assertFalse(result.isValid());
    }

    @Test
    void reduceKeepsWarningsAndReduceToErrorsKeepsOnlyErrors() {
        ValidationResult result = ValidationResult.create()
                .add("valid", ValidationResult.create())
                .add("warned", null, "take care")
                .add("failed", "must be set");

        ValidationResult reduced = result.reduce();
        assertEquals(2, reduced.getMap().size());
        assertTrue(reduced.getMap().containsKey("warned"));

        ValidationResult errorsOnly = result.reduceToErrors();
        assertEquals(1, errorsOnly.getMap().size());
        assertTrue(errorsOnly.getMap().containsKey("failed"));
        assertEquals(3, result.getMap().size(), "reducing leaves the original untouched");
    }
}
