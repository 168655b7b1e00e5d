package io.norveto.sdk.persisting.eventsourcing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an update that returns the new state of its model. Its parameter, if any, is the current state;
 * {@code @Nullable} where the model may be absent. A {@code null} return value deletes the model.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Apply {
}
