package io.norveto.sdk.tracking.handling.authentication;

/**
 * Thrown when a message that requires a user carries none.
 */
public class UnauthenticatedException extends RuntimeException {
    public UnauthenticatedException(String message) {
        super(message);
    }
}
