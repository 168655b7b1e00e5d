package io.norveto.sdk.common.serialization;

import io.norveto.common.api.Metadata;
import io.norveto.sdk.common.Message;
import io.norveto.sdk.common.MessageType;
import io.norveto.sdk.tracking.handling.authentication.User;

import java.util.concurrent.Callable;

/**
 * A message as it is handled: its type, its topic (custom messages only) and the user resolved from its metadata.
 */
public record DeserializingMessage(Message message, MessageType messageType, String topic, User user) {
    private static final ThreadLocal<DeserializingMessage> current = new ThreadLocal<>();

    /**
     * Returns the message being handled on this thread, or {@code null}.
     */
    public static DeserializingMessage getCurrent() {
        return current.get();
    }

    public Metadata getMetadata() {
        return message.metadata();
    }

    public Object getPayload() {
        return message.payload();
    }

    /**
     * Runs the task with this message as the current one, and restores the previous one after.
     */
    public <T> T run(Callable<T> task) throws Exception {
        DeserializingMessage previous = current.get();
        current.set(this);
        try {
            return task.call();
        } finally {
            current.set(previous);
        }
    }
}
