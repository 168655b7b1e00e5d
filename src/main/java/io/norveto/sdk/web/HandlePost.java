package io.norveto.sdk.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that handles POST requests whose path fits the route pattern. The body is passed as the type of
 * the parameter that does not take the {@link WebRequest}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandlePost {
    String value();
}
