/*
 * Tags fixture messages with the running test: testStarted and testFinished set and clear one
 * shared current selector, and record pairs each message with it and hands the observation to
 * every added sink. A message recorded while no test is current reaches no sink.
 */
package io.norveto.sdk.test;

import io.norveto.sdk.common.serialization.DeserializingMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the messages that fixtures record while a test runs to every added {@link TestFixtureObservationSink}.
 */
public class TestFixtureObservationRecorder {
    private static final List<TestFixtureObservationSink> sinks = new CopyOnWriteArrayList<>();
    private static volatile String currentTest;

    public static void addSink(TestFixtureObservationSink sink) {
        sinks.add(sink);
    }

    public static void testStarted(String selector) {
        currentTest = selector;
    }

    public static void testFinished(String selector) {
        // Clears only when the finishing test is the current one, so a late finish of an earlier
        // test leaves a newer test's selector in place.
        if (selector.equals(currentTest)) {
            currentTest = null;
        }
    }

    static void record(DeserializingMessage message) {
        // Reads the volatile field once, so a concurrent testFinished cannot turn it null between
        // the check and the observation.
        String test = currentTest;
        if (test != null) {
            var observation = new TestFixtureObservation(test, message.messageType(), message.getPayload());
            sinks.forEach(sink -> sink.observe(observation));
        }
    }
}
