package io.norveto.sdk;

import io.norveto.sdk.common.MessageType;
import io.norveto.sdk.modeling.Graph;
import io.norveto.sdk.publishing.Gateway;
import io.norveto.sdk.scheduling.Schedule;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * The entry point of an application: publishes messages and loads models. The static methods use the instance of
 * the current thread, which is set while a message is handled.
 */
public interface Norveto {
    /**
     * The instance of the current thread.
     */
    ThreadLocal<Norveto> instance = new ThreadLocal<>();

    static Norveto get() {
        Norveto norveto = instance.get();
        if (norveto == null) {
            throw new IllegalStateException("No Norveto instance is set on this thread");
        }
        return norveto;
    }

    static <T> Graph<T> loadGraph(Object id, Class<T> type) {
        return get().load(id, type);
    }

    static void publishEvent(Object payload) {
        get().publish(MessageType.EVENT, null, payload);
    }

    static void sendAndForgetCommand(Object payload) {
        get().publish(MessageType.COMMAND, null, payload);
    }

    /**
     * Sends the command and returns the result of its handler, or throws what the handler threw.
     */
    @SuppressWarnings("unchecked")
    static <R> R sendCommandAndWait(Object payload) {
        try {
            return (R) get().publish(MessageType.COMMAND, null, payload).join();
        } catch (CompletionException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : e;
        }
    }

    static void schedule(Schedule schedule) {
        get().publish(MessageType.SCHEDULE, null, schedule.payload());
    }

    static Instant currentTime() {
        return get().clock().instant();
    }

    /**
     * Publishes the payload as a message of the type, on the topic for custom messages, and returns the result of
     * its first handler.
     */
    CompletableFuture<Object> publish(MessageType type, String topic, Object payload);

    <T> Graph<T> load(Object id, Class<T> type);

    Clock clock();

    default Gateway customGateway(String topic) {
        return payload -> publish(MessageType.CUSTOM, topic, payload);
    }
}
