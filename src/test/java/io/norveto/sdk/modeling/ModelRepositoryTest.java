/*
 * Rules of applying updates to a model: updates in a row build on each other, an @Apply method that needs an
 * existing model skips an absent one (the update is still published), a null state deletes the model, updates of one
 * model that are handled at the same time on the async fixture all count, an update with several @Apply methods takes
 * the one that fits the model's state, and an @InterceptApply method may replace an update by one of its own class.
 */
package io.norveto.sdk.modeling;

import io.norveto.sdk.Norveto;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.persisting.eventsourcing.InterceptApply;
import io.norveto.sdk.test.TestFixture;
import io.norveto.sdk.tracking.handling.HandleQuery;

import jakarta.annotation.Nullable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ModelRepositoryTest {

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void updatesApplyInTurn(boolean async) {
        var handler = new CounterQueries();
        (async ? TestFixture.createAsync(handler) : TestFixture.create(handler))
                .givenCommands(new Reset("c"), new Increment("c"))
                .whenQuery(new GetCount("c")).expectResult(2)
                .andThen()
                .whenCommand(new Increment("absent")).expectEvents(new Increment("absent"))
                .andThen()
                .whenQuery(new GetCount("absent")).expectResult(null)
                .andThen()
                .givenCommands(new Reset("c"))
                .whenQuery(new GetCount("c")).expectResult(null);
    }

    @Test
    void updatesHandledAtTheSameTimeAllCount() {
        TestFixture.createAsync(new CounterQueries())
                .givenCommands(new Reset("c"))
                .whenApplying(norveto -> {
                    Norveto.sendAndForgetCommand(new SlowIncrement("c"));
                    Norveto.sendAndForgetCommand(new SlowIncrement("c"));
                    return null;
                })
                .andThen()
                .whenQuery(new GetCount("c")).expectResult(3);
    }

    @Test
    void anUpdateTakesTheApplyMethodThatFitsAndMayReplaceItself() {
        TestFixture.create(new CounterQueries())
                .givenCommands(new Add("c", 10), new Add("c", 5), new Add("c", -3))
                .whenQuery(new GetCount("c")).expectResult(16);
    }

    @Model
    record Counter(@EntityId String counterId, int count) {
    }

    record Increment(String counterId) {
        @Apply
        Counter apply(Counter counter) {
            return new Counter(counterId, counter.count() + 1);
        }
    }

    /**
     * Creates the counter with the amount or adds it; an amount below 1 is replaced by 1.
     */
    record Add(String counterId, int amount) {
        @InterceptApply
        Add atLeastOne() {
            return amount < 1 ? new Add(counterId, 1) : this;
        }

        @Apply
        Counter create() {
            return new Counter(counterId, amount);
        }

        @Apply
        Counter add(Counter counter) {
            return new Counter(counterId, counter.count() + amount);
        }
    }

    /**
     * Takes a while to apply, so that two of them on the async fixture overlap.
     */
    record SlowIncrement(String counterId) {
        @Apply
        Counter apply(Counter counter) throws InterruptedException {
            Thread.sleep(100);
            return new Counter(counterId, counter.count() + 1);
        }
    }

    /**
     * Creates the counter at 1, or deletes it when it exists.
     */
    record Reset(String counterId) {
        @Apply
        Counter apply(@Nullable Counter counter) {
            return counter == null ? new Counter(counterId, 1) : null;
        }
    }

    record GetCount(String counterId) {
    }

    static class CounterQueries {
        @HandleQuery
        Integer handle(GetCount query) {
            Counter counter = Norveto.loadGraph(query.counterId(), Counter.class).get();
            return counter == null ? null : counter.count();
        }
    }
}
