/*
 * Each test sends a command whose @ProtectData field holds a card number through a synchronous and
 * an asynchronous fixture. It then checks the published messages in two ways, through fixture
 * expectations and through the values handlers captured. Handlers write what they saw into
 * AtomicReference fields, which are asserted after the fixture chain returns. Wallet is updated by
 * StoreCard's @Apply in three ways: from a command, from the StoreCard that ScanCard's interceptor
 * publishes, or from loadAndApply inside whenApplying. Setting norveto.test.restoreProtectedData
 * to "false" switches expectations to the stored form, in which the protected fields are expected
 * to be null.
 */
package io.norveto.sdk.test;

import io.norveto.sdk.Norveto;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.Graph;
import io.norveto.sdk.modeling.Model;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.persisting.eventsourcing.InterceptApply;
import io.norveto.sdk.persisting.eventsourcing.InterceptedInput;
import io.norveto.sdk.publishing.dataprotection.DropProtectedData;
import io.norveto.sdk.publishing.dataprotection.ProtectData;
import io.norveto.sdk.scheduling.Schedule;
import io.norveto.sdk.tracking.handling.HandleCommand;
import io.norveto.sdk.tracking.handling.HandleEvent;
import io.norveto.sdk.tracking.handling.LocalHandler;

import jakarta.annotation.Nullable;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Verifies {@code @ProtectData} handling in {@link TestFixture}: restored values seen by handlers and by expectations,
 * the stored form when restoration is switched off, dropped values, and locally handled messages. Every behavior is
 * checked for both a synchronous and an asynchronous fixture.
 */
class TestFixtureProtectedDataTest {

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void expectationsSeeProtectedValuesAsAHandlerDoes(boolean async) {
        var handler = new CardHandler();
        // The same card number is checked across events, a negative event match, commands,
        // schedules and the "cards" custom topic. The expectNoEventsLike with a null card number
        // confirms the event is not compared in its stored form.
        fixture(async, handler)
                .whenCommand(new AddCard("wallet", "4111"))
                .expectEvents(new CardAdded("wallet", "4111"))
                .expectNoEventsLike(new CardAdded("wallet", null))
                .expectCommands(new CheckCard("wallet", "4111"))
                .expectNewSchedules(new ExpireCard("wallet", "4111"))
                .expectCustom("cards", new CardAdded("wallet", "4111"));

        // The handler must also have received the restored value, so expectations and handlers
        // agree.
        Assertions.assertEquals("4111", handler.seen.get());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void aModelEventIsComparedAsAHandlerSeesIt(boolean async) {
        var handler = new ModelCardHandler();
        fixture(async, handler)
                .whenCommand(new StoreCard("wallet", "4111"))
                .expectEvents(new StoreCard("wallet", "4111"))
                .expectNoEventsLike(new StoreCard("wallet", null));

        Assertions.assertEquals("4111", handler.seen.get());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void anInputPublishedByAnApplyInterceptorIsComparedAsAHandlerSeesIt(boolean async) {
        // ScanCard's interceptor turns it into a StoreCard; both the produced StoreCard and
        // ScanCard itself are expected as events carrying the card number.
        fixture(async, new ModelCardHandler())
                .whenCommand(new ScanCard("wallet", "4111"))
                .expectEvents(new StoreCard("wallet", "4111"), new ScanCard("wallet", "4111"))
                .expectNoEventsLike(new StoreCard("wallet", null))
                .expectNoEventsLike(new ScanCard("wallet", null));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void anExplicitlyAppliedModelUpdateIsComparedAsAHandlerSeesIt(boolean async) {
        // The given command creates the wallet with 4111; the when-step applies a StoreCard with
        // 5500, and the expected event carries that new number.
        fixture(async, new ModelCardHandler())
                .givenCommands(new StoreCard("wallet", "4111"))
                .whenApplying(norveto -> loadAndApply())
                .expectEvents(new StoreCard("wallet", "5500"))
                .expectNoEventsLike(new StoreCard("wallet", null));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void theStoredFormOfAModelEventIsComparedWhenRestoringIsSwitchedOff(boolean async) {
        // With restoration off, both the intercepted ScanCard and the StoreCard it produces are
        // expected with a null card number.
        fixture(async, new ModelCardHandler())
                .withProperty("norveto.test.restoreProtectedData", "false")
                .whenCommand(new ScanCard("wallet", "4111"))
                .expectEvents(new StoreCard("wallet", null), new ScanCard("wallet", null))
                .expectNoEventsLike(new StoreCard("wallet", "4111"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void aDroppedModelEventValueIsNoLongerVisible(boolean async) {
        // The only event handler for StoreCard drops protected data, so the event is afterwards
        // expected with a null card number.
        fixture(async, new DroppingModelCardHandler())
                .whenCommand(new StoreCard("wallet", "4111"))
                .expectEvents(new StoreCard("wallet", null))
                .expectNoEventsLike(new StoreCard("wallet", "4111"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void aDroppedValueIsNoLongerVisible(boolean async) {
        // DroppingHandler drops the value of the CardAdded that CardHandler published, so the
        // expectation no longer sees 4111.
        fixture(async, new CardHandler(), new DroppingHandler())
                .whenCommand(new AddCard("wallet", "4111"))
                .expectEvents(new CardAdded("wallet", null))
                .expectNoEventsLike(new CardAdded("wallet", "4111"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void theStoredFormIsComparedWhenRestoringIsSwitchedOff(boolean async) {
        fixture(async, new CardHandler())
                .withProperty("norveto.test.restoreProtectedData", "false")
                .whenCommand(new AddCard("wallet", "4111"))
                .expectEvents(new CardAdded("wallet", null))
                .expectCommands(new CheckCard("wallet", null))
                .expectNoEventsLike(new CardAdded("wallet", "4111"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void messagesWithoutProtectedValuesAreUnchanged(boolean async) {
        // A null card number takes CardHandler's early-return branch, so only a CardAdded with
        // null is published and nothing needs restoring.
        fixture(async, new CardHandler())
                .whenCommand(new AddCard("wallet", null))
                .expectEvents(new CardAdded("wallet", null));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void aLocallyHandledCommandIsComparedAsItsHandlerSawIt(boolean async) {
        // The outer handler's result comes from the locally handled CheckCard, so "4111" as the
        // result shows the local handler received the restored value. StartLocal itself has no
        // protected field.
        fixture(async, new LocalOuterHandler(), new LocalCardHandler())
                .whenCommand(new StartLocal("wallet", "4111"))
                .expectCommands(new CheckCard("wallet", "4111"))
                .expectResult("4111");
    }

    private static TestFixture fixture(boolean async, Object... handlers) {
        return async ? TestFixture.createAsync(handlers) : TestFixture.create(handlers);
    }

    private static Graph loadAndApply() throws Exception {
        // Loads the "wallet" entity and applies a StoreCard with 5500 to it; any exception from
        // loading or applying propagates through whenApplying.
        return Norveto.loadGraph("wallet", Wallet.class).assertAndApply(new StoreCard("wallet", "5500"));
    }

    record AddCard(String walletId, @ProtectData String cardNumber) {
    }

    record CardAdded(String walletId, @ProtectData String cardNumber) {
    }

    record CheckCard(String walletId, @ProtectData String cardNumber) {
    }

    @Model(searchable = false)
    record Wallet(@EntityId String walletId, int cards) {
        @EntityId
        public String walletId() {
            return walletId;
        }
    }

    record StoreCard(String walletId, @ProtectData String cardNumber) {
        @Apply
        Wallet apply(@Nullable Wallet wallet) {
            // A missing wallet counts as the first card and gives 1; otherwise the count grows by
            // one, e.g. cards=1 becomes 2.
            return new Wallet(walletId, wallet == null ? 1 : wallet.cards() + 1);
        }
    }

    record ScanCard(String walletId, @ProtectData String cardNumber) {
        @InterceptApply(input = InterceptedInput.PUBLISH)
        StoreCard toStore() {
            // Both fields are copied, so the protected card number carries over into the published
            // StoreCard.
            return new StoreCard(walletId, cardNumber);
        }
    }

    static class ModelCardHandler {
        /**
         * The AtomicReference lets the test thread read what a possibly different handler thread
         * stored; the last event handled wins.
         */
        final AtomicReference<String> seen = new AtomicReference<>();

        @HandleEvent
        void handle(StoreCard event) {
            seen.set(event.cardNumber());
        }
    }

    static class DroppingModelCardHandler {
        @HandleEvent
        @DropProtectedData
        void handle(StoreCard event) {
        }
    }

    record ExpireCard(String walletId, @ProtectData String cardNumber) {
    }

    record StartLocal(String walletId, String cardNumber) {
    }

    static class CardHandler {
        final AtomicReference<String> seen = new AtomicReference<>();

        @HandleCommand
        void handle(AddCard command) {
            // With no card number, only the event is published, so no command, schedule or custom
            // message ever carries a null card.
            if (command.cardNumber() == null) {
                Norveto.publishEvent(new CardAdded(command.walletId(), null));
                return;
            }
            Norveto.publishEvent(new CardAdded(command.walletId(), command.cardNumber()));
            Norveto.sendAndForgetCommand(new CheckCard(command.walletId(), command.cardNumber()));
            // The schedule is named "expire" and fires one hour (3600 seconds) after the fixture's
            // current time.
            Norveto.schedule(new Schedule(new ExpireCard(command.walletId(), command.cardNumber()),
                                           "expire", Norveto.currentTime().plusSeconds(3600)));
            // The "cards" topic matches the one used by expectCustom in the first test.
            Norveto.get().customGateway("cards")
                    .sendAndForget(new CardAdded(command.walletId(), command.cardNumber()));
        }

        @HandleEvent
        void handle(CardAdded event) {
            seen.set(event.cardNumber());
        }

        @HandleCommand
        void handle(CheckCard command) {
        }
    }

    static class DroppingHandler {
        @HandleEvent
        @DropProtectedData
        void handle(CardAdded event) {
        }
    }

    static class LocalOuterHandler {
        @HandleCommand
        String handle(StartLocal command) {
            // sendCommandAndWait returns the local handler's result, which becomes the result of
            // StartLocal.
            return Norveto.sendCommandAndWait(new CheckCard(command.walletId(), command.cardNumber()));
        }
    }

    @LocalHandler
    static class LocalCardHandler {
        @HandleCommand
        String handle(CheckCard command) {
            return command.cardNumber();
        }
    }
}
