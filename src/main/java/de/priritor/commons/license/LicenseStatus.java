package de.priritor.commons.license;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The result of a licence check: whether the plugin is licensed, whether licensing is enforced,
 * whether the licence is an evaluation licence, and a message describing the state.
 */
@JsonAutoDetect
public class LicenseStatus {

    private final boolean licensed;
    private final boolean enforced;
    private final boolean evaluation;
    private final String message;

    /**
     * The three booleans share a type, so swapping their order still compiles. Callers must keep
     * licensed, enforced, evaluation.
     */
    public LicenseStatus(boolean licensed, boolean enforced, boolean evaluation, String message) {
        this.licensed = licensed;
        this.enforced = enforced;
        this.evaluation = evaluation;
        this.message = message;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public boolean isEnforced() {
        return enforced;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LicenseStatus{licensed=" + licensed + ", enforced=" + enforced + ", evaluation=" + evaluation
                + ", message='" + message + "'}";
    }
}
