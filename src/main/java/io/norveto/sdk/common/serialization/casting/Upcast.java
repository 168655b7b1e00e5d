package io.norveto.sdk.common.serialization.casting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that turns a serialized payload of a type at a revision into the next revision. It takes and
 * returns an {@link com.fasterxml.jackson.databind.node.ObjectNode}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Upcast {
    /**
     * The binary class name of the payload type.
     */
    String type();

    int revision();
}
