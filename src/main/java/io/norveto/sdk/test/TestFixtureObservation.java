package io.norveto.sdk.test;

import io.norveto.sdk.common.MessageType;

/**
 * A message that a fixture recorded while a test ran, named by the test's selector ("Class#method"). The payload is
 * in its stored form, without protected data.
 */
public record TestFixtureObservation(String test, MessageType messageType, Object payload) {
}
