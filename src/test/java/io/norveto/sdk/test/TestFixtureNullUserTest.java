/*
 * Every test runs twice, on a synchronous and an asynchronous fixture, both built with the Users
 * provider. Handlers report the current user through name(), which turns it into "none", "system"
 * or "alice", so each expected result states which user, if any, the message carried. Given-phase
 * messages cannot return a value, so their handlers write the user into the handler's remembered
 * field, and the Remembered query reads it back.
 */
package io.norveto.sdk.test;

import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.NorvetoBuilder;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.Model;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.tracking.handling.HandleCommand;
import io.norveto.sdk.tracking.handling.HandleCustom;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.authentication.AbstractUserProvider;
import io.norveto.sdk.tracking.handling.authentication.MockUser;
import io.norveto.sdk.tracking.handling.authentication.RequiresUser;
import io.norveto.sdk.tracking.handling.authentication.UnauthenticatedException;
import io.norveto.sdk.tracking.handling.authentication.User;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.WebRequest;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Verifies {@link TestFixture} handling of {@code null} users: every entry point accepts {@code null} meaning no user and leaves the
 * handled message unauthenticated, across synchronous and asynchronous fixtures and across commands, queries, custom messages, web requests and
 * {@code given*} steps.
 */
class TestFixtureNullUserTest {

    private static final User SYSTEM = new MockUser("system");
    private static final User ALICE = new MockUser("alice");

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void whenByNullUserHasNoSender(boolean sync) {
        // Each message type is sent with a null user, and "none" shows the handler ran with no
        // current user rather than falling back to the system user.
        fixture(sync)
                .whenCommandByUser(null, new Who()).expectResult("none")
                .andThen()
                .whenQueryByUser(null, new Who()).expectResult("none")
                .andThen()
                .whenCustomByUser(null, "who", new Who()).expectResult("none")
                .andThen()
                .whenPostByUser(null, "/who", "x").expectResult("none")
                .andThen()
                .whenWebRequestByUser(null, WebRequest.post("/who").payload("x").build()).expectResult("none");
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void nullUserIdIsTreatedLikeANullUser(boolean sync) {
        // The cast selects the String-id overload; since getUserById would turn any id into ALICE,
        // getting "none" rather than "alice" shows that a null id is not looked up.
        fixture(sync)
                .whenCommandByUser((String) null, new Who()).expectResult("none");
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void givenByNullUserHasNoSender(boolean sync) {
        // The follow-up whenQuery carries no user argument, but it only returns the stored field,
        // so "none" reflects the sender of the preceding given step.
        fixture(sync)
                .givenCommandsByUser(null, new Remember())
                .whenQuery(new Remembered()).expectResult("none")
                .andThen()
                .givenCustomByUser(null, "who", new Remember())
                .whenQuery(new Remembered()).expectResult("none")
                .andThen()
                .givenPostByUser(null, "/remember", "x")
                .whenQuery(new Remembered()).expectResult("none");
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aUserOrNoByUserVariantKeepsItsSender(boolean sync) {
        // Variants without a user argument are expected to run as the system user; passing ALICE,
        // or the id "alice" resolved through Users, yields "alice".
        fixture(sync)
                .whenCommand(new Who()).expectResult("system")
                .andThen()
                .whenQuery(new Who()).expectResult("system")
                .andThen()
                .whenPost("/who", "x").expectResult("system")
                .andThen()
                .whenCommandByUser(ALICE, new Who()).expectResult("alice")
                .andThen()
                .whenCommandByUser("alice", new Who()).expectResult("alice");
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void payloadThatRequiresAUserIsRefusedWithoutSender(boolean sync) {
        // Guarded carries @RequiresUser, so the null-user command is expected to fail with
        // UnauthenticatedException, while the system user and ALICE both get through to the
        // handler.
        fixture(sync)
                .whenCommandByUser(null, new Guarded()).expectExceptionalResult(UnauthenticatedException.class)
                .andThen()
                .whenCommand(new Guarded()).expectResult("system")
                .andThen()
                .whenCommandByUser(ALICE, new Guarded()).expectResult("alice");
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void modelPayloadThatRequiresAUserIsRefusedWithoutSender(boolean sync) {
        // CreateNote also carries @RequiresUser; the two steps use different note ids, n1 and n2,
        // so the successful creation does not reuse the id of the refused attempt.
        fixture(sync)
                .whenCommandByUser(null, new CreateNote("n1")).expectExceptionalResult(UnauthenticatedException.class)
                .andThen()
                .whenCommandByUser(ALICE, new CreateNote("n2")).expectSuccessfulResult();
    }

    private static TestFixture fixture(boolean sync) {
        // Registering Users means every user id resolves to ALICE and getSystemUser returns
        // SYSTEM.
        NorvetoBuilder builder = DefaultNorveto.builder().registerUserProvider(new Users());
        return sync ? TestFixture.create(builder, new Handler()) : TestFixture.createAsync(builder, new Handler());
    }

    private static String name(User user) {
        // The mapping is null to "none", a user with role "system" to "system", and any other user
        // to "alice"; the two known users are told apart only by that role check.
        return user == null ? "none" : user.hasRole("system") ? "system" : "alice";
    }

    static class Handler {

        /**
         * It is volatile because the asynchronous fixture may write it on a different thread from
         * the one the query runs on. It starts as "unset", so a given step that never reached a
         * handler shows up as "unset" rather than "none".
         */
        private volatile String remembered = "unset";

        @HandleCommand
        String handle(Who command) {
            return name(User.getCurrent());
        }

        @HandleQuery
        String query(Who query) {
            return name(User.getCurrent());
        }

        @HandleCustom("who")
        String custom(Who request) {
            return name(User.getCurrent());
        }

        @HandlePost("/who")
        String post(String body) {
            return name(User.getCurrent());
        }

        @HandleCommand
        void handle(Remember command) {
            remembered = name(User.getCurrent());
        }

        /**
         * This handler shares the "who" topic with custom(Who); the payload type decides which of
         * the two runs.
         */
        @HandleCustom("who")
        void custom(Remember request) {
            remembered = name(User.getCurrent());
        }

        @HandlePost("/remember")
        void remember(String body) {
            remembered = name(User.getCurrent());
        }

        @HandleQuery
        String handle(Remembered query) {
            return remembered;
        }

        @HandleCommand
        String handle(Guarded command) {
            return name(User.getCurrent());
        }
    }

    record Who() {
    }

    @RequiresUser
    record Guarded() {
    }

    @RequiresUser
    record CreateNote(String noteId) {
        @Apply
        Note apply() {
            return new Note(noteId);
        }
    }

    @Model
    record Note(@EntityId String noteId) {
        @EntityId
        public String noteId() {
            return noteId;
        }
    }

    record Remember() {
    }

    record Remembered() {
    }

    /**
     * getUserById ignores its argument and always returns ALICE, so "alice" in a result proves
     * only that some user was resolved.
     */
    static class Users extends AbstractUserProvider {
        Users() {
            super(User.class);
        }

        @Override
        public User getUserById(Object userId) {
            return ALICE;
        }

        @Override
        public User getSystemUser() {
            return SYSTEM;
        }
    }
}
