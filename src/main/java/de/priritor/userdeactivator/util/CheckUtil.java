/*
 * Runs a boolean check up to a given number of times, waiting one second longer before each
 * attempt, and reports whether any attempt passed.
 */
package de.priritor.userdeactivator.util;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CheckUtil {
    private static final Logger log = LoggerFactory.getLogger(CheckUtil.class);

    private CheckUtil() {
    }

    /**
     * Returns true at the first passing check; zero or negative checkIterations returns false
     * without calling the check.
     */
    public static boolean multiCheckWithDelay(int checkIterations, BooleanSupplier checkImplementation,
                                              String logMarker) {
        for (int iterNo = 0; iterNo < checkIterations; iterNo++) {
            // The delay grows with the attempt index: 0 ms before the first check, 1000 ms before
            // the second, 2000 ms before the third.
            long delay = TimeUnit.SECONDS.toMillis(iterNo);
            log.trace("Multi-check iteration. Iteration number: {}, marker: {}, delay: {}",
                    iterNo + 1, logMarker, delay);
            try {
                // An interrupt only cuts this sleep short; the check still runs and later attempts
                // sleep normally.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Interruption is ignored; the check still runs
            }
            if (checkImplementation.getAsBoolean()) {
                log.trace("Multi-check was successful. Iterations performed: {}, marker: {}",
                        iterNo + 1, logMarker);
                return true;
            }
        }
        log.trace("Multi-check was unsuccessful. Iterations performed: {}, marker: {}",
                checkIterations, logMarker);
        return false;
    }
}
