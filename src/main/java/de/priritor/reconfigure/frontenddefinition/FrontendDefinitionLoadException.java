package de.priritor.reconfigure.frontenddefinition;

/**
 * Unchecked: the frontend definition could not be loaded.
 */
public class FrontendDefinitionLoadException extends RuntimeException {

    /**
     * Message only, no cause; unchecked, so no throws clause is needed.
     */
    public FrontendDefinitionLoadException(String message) {
        super(message);
    }
}
