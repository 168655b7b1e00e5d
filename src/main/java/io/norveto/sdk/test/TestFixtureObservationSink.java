/*
 * Receives each fixture observation; any lambda taking one observation works.
 */
package io.norveto.sdk.test;

/**
 * Callback for fixture message observation.
 */
@FunctionalInterface
public interface TestFixtureObservationSink {
    void observe(TestFixtureObservation observation);
}
