package io.norveto.sdk.tracking.handling.authentication;

import io.norveto.sdk.common.serialization.DeserializingMessage;

/**
 * A user that sends messages.
 */
public interface User {

    /**
     * Returns the user of the message being handled on this thread, or {@code null} when there is none.
     */
    static User getCurrent() {
        DeserializingMessage current = DeserializingMessage.getCurrent();
        return current == null ? null : current.user();
    }

    boolean hasRole(String role);
}
