package de.priritor.reconfigure.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * State of the host application that can change at run time.
 */
@JsonAutoDetect
public class MutableApplicationInformation {

    /**
     * Fixed at construction, so a new instance has to be fetched to see a mode change.
     */
    private final boolean readOnlyMode;

    public MutableApplicationInformation(boolean readOnlyMode) {
        this.readOnlyMode = readOnlyMode;
    }

    /**
     * @return true if the host application is in read-only (maintenance) mode
     */
    public boolean isReadOnlyMode() {
        return readOnlyMode;
    }
}
