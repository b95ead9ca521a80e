/*
 * Turns a throwable into the JSON error body that the exception mappers send, holding the
 * exception's simple class name and its message.
 */
package de.priritor.reconfigure;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * JSON body of an error response: the exception's type and message.
 */
@JsonAutoDetect
public class ExceptionEntity {

    private final String type;
    private final String message;

    public ExceptionEntity(Throwable throwable) {
        // Simple name without package, e.g. WebSudoRequiredException.
        this.type = throwable.getClass().getSimpleName();
        this.message = throwable.getMessage();
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String asJson() {
        return Utils.toJson(this);
    }
}
