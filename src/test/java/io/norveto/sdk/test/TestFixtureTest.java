/*
 * Rules of TestFixture that the other tests take for granted: an unmet expectation fails, a message that no handler
 * takes gives an exceptional result, a web request reaches one handler, by its method and the most specific matching
 * route, a Cookie header counts whatever the case of its name, payloads with dates pass, a handler method annotated
 * again where it is overridden handles once, and a fixture that its scope shut down refuses to hand on messages
 * instead of waiting for them forever.
 */
package io.norveto.sdk.test;

import io.norveto.sdk.Norveto;
import io.norveto.sdk.publishing.dataprotection.ProtectData;
import io.norveto.sdk.tracking.handling.HandleCommand;
import io.norveto.sdk.web.HandleGet;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.WebRequest;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

class TestFixtureTest {

    @Test
    void unmetExpectationsFail() {
        // Greet("ann") gives the result "hello ann" and publishes Greeted("ann"); each assertion
        // below expects something else, so each must throw AssertionError, including
        // expectNoEventsLike for the event that was published and expectExceptionalResult for a
        // normal result.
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
        // Greet has only a @HandleCommand method, so sent as a query it finds no handler, and no
        // route fits "/unknown"; both must end in IllegalStateException rather than a normal
        // result.
        TestFixture.create(new Handler())
                .whenQuery(new Greet("ann")).expectExceptionalResult(IllegalStateException.class)
                .andThen()
                .whenGet("/unknown").expectExceptionalResult(IllegalStateException.class);
    }

    @Test
    void webRequestsMatchByMethodAndRoute() {
        // "/greetings/ann" fits only the {name} pattern, whose handler returns the path; a POST to
        // it finds no POST route; "/greetings" lacks the second segment; "/greetings/me" fits both
        // GET patterns, and the literal one must win, so the result is "me" and the pattern
        // handler's Greeted event never appears.
        TestFixture.create(new Handler())
                .whenGet("/greetings/ann").expectResult("/greetings/ann")
                .andThen()
                .whenPost("/greetings/ann", "x").expectExceptionalResult(IllegalStateException.class)
                .andThen()
                .whenGet("/greetings").expectExceptionalResult(IllegalStateException.class)
                .andThen()
                .whenGet("/greetings/me").expectResult("me").expectNoEventsLike(new Greeted("/greetings/me"));
    }

    @Test
    void cookieHeadersCountWhateverTheCaseOfTheirName() {
        // The stored cookie and a header named in lower case both reach the handler; the test
        // expects the header's pair first, then the stored one.
        TestFixture.create(new Handler()).withCookie("stored", "1").withHeader("cookie", "given=2")
                .whenGet("/cookies").expectResult(List.of("given=2", "stored=1"));
    }

    @Test
    void payloadsWithDatesPass() {
        // Card holds a LocalDate and a @ProtectData field; it must come back equal both as a
        // command result and as a POST body.
        var card = new Card("4111", LocalDate.of(2030, 1, 31));
        TestFixture.create(new Handler())
                .whenCommand(card).expectResult(card)
                .andThen()
                .whenPost("/cards", card).expectResult(card);
    }

    @Test
    void aHandlerMethodAnnotatedAgainWhereItIsOverriddenHandlesOnce() {
        // CountingHandler annotates its override again; invoking either declaration by reflection
        // runs the override, so a second registration would record "ann" twice.
        var handler = new CountingHandler();
        TestFixture.create(handler).whenCommand(new Greet("ann")).expectResult("hello ann");
        Assertions.assertEquals(List.of("ann"), handler.greeted);
        // An override without the annotation still handles, as the proxies of frameworks do.
        TestFixture.create(new QuietHandler()).whenCommand(new Greet("ann")).expectResult("hi");
    }

    @Test
    void aShutDownFixtureDoesNotWaitForever() {
        // The scope is finished right after the async fixture is made in it, before any message is
        // sent; the command must then fail with RejectedExecutionException, and
        // assertTimeoutPreemptively aborts the check after five seconds if it blocks instead.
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

    record Card(@ProtectData String number, LocalDate expiry) {
    }

    static class Handler {
        @HandleCommand
        String handle(Greet command) {
            Norveto.publishEvent(new Greeted(command.name()));
            return "hello " + command.name();
        }

        @HandleGet("/greetings/{name}")
        String greeting(WebRequest request) {
            // Publishes the full path, so a test can tell whether this pattern route or the
            // literal one handled a request.
            Norveto.publishEvent(new Greeted(request.getPath()));
            return request.getPath();
        }

        @HandleGet("/greetings/me")
        String me() {
            return "me";
        }

        @HandleCommand
        Card handle(Card command) {
            return command;
        }

        @HandlePost("/cards")
        Card post(Card body) {
            return body;
        }

        @HandleGet("/cookies")
        List<String> cookies(WebRequest request) {
            // Flattens each cookie to "name=value" so the test compares plain strings.
            return request.getCookies().stream().map(cookie -> cookie.getName() + "=" + cookie.getValue()).toList();
        }
    }

    static class CountingHandler extends Handler {
        final List<String> greeted = new CopyOnWriteArrayList<>();

        @Override
        @HandleCommand
        String handle(Greet command) {
            greeted.add(command.name());
            return super.handle(command);
        }
    }

    static class QuietHandler extends Handler {
        @Override
        String handle(Greet command) {
            return "hi";
        }
    }
}
