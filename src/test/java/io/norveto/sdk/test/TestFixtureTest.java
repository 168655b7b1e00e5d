/*
 * Rules of TestFixture that the other tests take for granted: an unmet expectation fails, a message that no handler
 * takes gives an exceptional result, a web request reaches a handler only by its method and a matching route, a Cookie
 * header counts whatever the case of its name, and a fixture that its scope shut down refuses to hand on messages
 * instead of waiting for them forever.
 */
package io.norveto.sdk.test;

import io.norveto.sdk.Norveto;
import io.norveto.sdk.tracking.handling.HandleCommand;
import io.norveto.sdk.web.HandleGet;
import io.norveto.sdk.web.WebRequest;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

class TestFixtureTest {

    @Test
    void unmetExpectationsFail() {
        var fixture = TestFixture.create(new Handler()).whenCommand(new Greet("ann"));
        Assertions.assertThrows(AssertionError.class, () -> fixture.expectResult("hello bob"));
        Assertions.assertThrows(AssertionError.class, () -> fixture.expectEvents(new Greeted("bob")));
        Assertions.assertThrows(AssertionError.class, () -> fixture.expectNoEventsLike(new Greeted("ann")));
        Assertions.assertThrows(AssertionError.class, () -> fixture.expectCommands(new Greet("ann")));
        Assertions.assertThrows(AssertionError.class, () -> fixture.expectExceptionalResult(RuntimeException.class));
        // andThen() forgets the events of the earlier when step.
        Assertions.assertThrows(AssertionError.class, () -> fixture.andThen().expectEvents(new Greeted("ann")));
    }

    @Test
    void aMessageWithoutHandlerGivesAnExceptionalResult() {
        TestFixture.create(new Handler())
                .whenQuery(new Greet("ann")).expectExceptionalResult(IllegalStateException.class)
                .andThen()
                .whenGet("/unknown").expectExceptionalResult(IllegalStateException.class);
    }

    @Test
    void webRequestsMatchByMethodAndRoute() {
        TestFixture.create(new Handler())
                .whenGet("/greetings/ann").expectResult("/greetings/ann")
                .andThen()
                .whenPost("/greetings/ann", "x").expectExceptionalResult(IllegalStateException.class)
                .andThen()
                .whenGet("/greetings").expectExceptionalResult(IllegalStateException.class);
    }

    @Test
    void cookieHeadersCountWhateverTheCaseOfTheirName() {
        TestFixture.create(new Handler()).withCookie("stored", "1").withHeader("cookie", "given=2")
                .whenGet("/cookies").expectResult(List.of("given=2", "stored=1"));
    }

    @Test
    void aShutDownFixtureDoesNotWaitForever() {
        TestFixtureLifecycle.startScope("shared", false);
        var fixture = TestFixture.createAsync(new Handler());
        TestFixtureLifecycle.finishScope("shared");
        Assertions.assertTimeoutPreemptively(Duration.ofSeconds(5), () -> fixture.whenApplying(norveto -> {
            Norveto.sendAndForgetCommand(new Greet("ann"));
            return null;
        }).expectExceptionalResult(RejectedExecutionException.class));
    }

    record Greet(String name) {
    }

    record Greeted(String name) {
    }

    static class Handler {
        @HandleCommand
        String handle(Greet command) {
            Norveto.publishEvent(new Greeted(command.name()));
            return "hello " + command.name();
        }

        @HandleGet("/greetings/{name}")
        String greeting(WebRequest request) {
            return request.getPath();
        }

        @HandleGet("/cookies")
        List<String> cookies(WebRequest request) {
            return request.getCookies().stream().map(cookie -> cookie.getName() + "=" + cookie.getValue()).toList();
        }
    }
}
