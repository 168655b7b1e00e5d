package io.norveto.common;

/**
 * A function that may throw a checked exception.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R> {
    R apply(T input) throws Exception;
}
