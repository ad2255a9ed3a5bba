/*
 * Unchecked exception type whose four constructors pass a message, a cause, both or neither
 * straight to RuntimeException, so callers need not declare it.
 */
package org.joor;

/**
 * An unchecked exception wrapping any checked reflection exceptions
 *
 */
public class ReflectException extends RuntimeException {
    private static final long serialVersionUID = -6213149635297151442L;

    public ReflectException(String message) {
        super(message);
    }
    public ReflectException(String message, Throwable cause) {
        super(message, cause);
    }
    public ReflectException() {
        super();
    }
    public ReflectException(Throwable cause) {
        super(cause);
    }
}
