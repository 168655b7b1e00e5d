/*
 * The README's example: a handler and a TestFixture test of it. Keep the two in step.
 */
package io.norveto.sdk.example;

import io.norveto.sdk.Norveto;
import io.norveto.sdk.test.TestFixture;
import io.norveto.sdk.tracking.handling.HandleCommand;

import org.junit.jupiter.api.Test;

class GreetingHandlerTest {

    record Greet(String name) {
    }

    record Greeted(String greeting) {
    }

    static class GreetingHandler {
        @HandleCommand
        String handle(Greet command) {
            String greeting = "hello " + command.name();
            // The event goes out during handling, before the result is returned; the fixture
            // records both, and the test checks each.
            Norveto.publishEvent(new Greeted(greeting));
            return greeting;
        }
    }

    @Test
    void greets() {
        // With the name "alice" the handler builds "hello alice", which is expected both as the
        // result and as the greeting in the expected Greeted event.
        TestFixture.create(new GreetingHandler())
                .whenCommand(new Greet("alice"))
                .expectResult("hello alice")
                .expectEvents(new Greeted("hello alice"));
    }
}
