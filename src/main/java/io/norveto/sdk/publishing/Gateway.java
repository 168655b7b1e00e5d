package io.norveto.sdk.publishing;

/**
 * Publishes payloads to one destination, such as a custom topic.
 */
@FunctionalInterface
public interface Gateway {
    void sendAndForget(Object payload);
}
