/*
 * Checks that loading a model through the shared interface Contract resolves each stored instance
 * to its concrete record and applies that record's own persistence, cache and snapshot settings.
 * Each test asks the subclass for clients on a fresh topology and builds a writer app on
 * clients[0] and a reader app on clients[1]. Commands are committed through the writer, and models
 * are loaded inside reader.apply. Observed wraps the reader's client so a test can count the
 * payloads returned by getModelEvents. It can also inject writes right after the first metadata
 * response, which falls between type selection and the actual load.
 */
package io.norveto.sdk.test.contracts;

import io.norveto.common.api.modeling.GetModelEventsResult;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.Message;
import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.client.Client;
import io.norveto.sdk.modeling.Alias;
import io.norveto.sdk.modeling.Entity;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.Model;
import io.norveto.sdk.modeling.ModelPersistence;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.persisting.eventsourcing.EventSourcingException;
import io.norveto.sdk.persisting.eventsourcing.client.EventStoreClient;
import io.norveto.sdk.tracking.handling.Association;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static io.norveto.sdk.persisting.repository.ModelCacheTestSupport.awaitCacheTracking;
import static io.norveto.sdk.persisting.repository.ModelCacheTestSupport.clearCacheAndAwait;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

/**
 * Each test is bounded to 30 seconds, so a read that blocks on cache tracking or keeps retrying
 * fails instead of hanging the suite.
 */
@Timeout(value = 30)
public abstract class ModelAbstractReadContract {
    /**
     * Tests use index 0 as the writer and index 1 as the reader, so at least two clients must be
     * returned. Reads on one must see commits made by the other. Callers append a random UUID to
     * the topology name so runs never share data.
     */
    protected abstract Client[] clients(String topology);

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void concreteCachePublicationIsFencedBeforeTypeSelection(boolean invalidate) {
        // Only the reader goes through Observed, so the hook fires on the reader's first model
        // event response.
        var clients = clients("abstract-cache-" + UUID.randomUUID());
        var conflictingRead = new Observed(clients[1]);
        try (Norveto writer = app(clients[0]); Norveto reader = app(conflictingRead.client)) {
            write(writer, new PutCachedCounter("counter", 1));
            // Waits until the reader's cache has caught up with the commit, so the first load
            // starts from a cached entry rather than a cold store.
            awaitCacheTracking(reader);
            if (invalidate) {
                // The clear runs right after the abstract read's first getModelEvents response,
                // while the concrete type is still being chosen.
                conflictingRead.afterRead.set(() -> clearCacheAndAwait(reader));
            }
            // The abstract read runs first and the concrete read second. Without a clear, the
            // second read returns the very instance the first one published into CachedCounter's
            // cache. With a clear, publication is fenced, so the second read yields an equal but
            // separate object.
            reader.apply(norveto -> {
                var abstractRead = Norveto.loadModel("counter", Contract.class, false);
                var concreteRead = Norveto.loadModel("counter", CachedCounter.class, false);
                assertEquals(new CachedCounter("counter", 1), abstractRead.get());
                assertEquals(abstractRead.get(), concreteRead.get());
                if (invalidate) {
                    assertNotSame(abstractRead.get(), concreteRead.get(),
                            "a clear during type selection must fence publication");
                } else {
                    assertSame(abstractRead.get(), concreteRead.get(),
                            "the concrete Model's cache configuration must apply");
                }
                return null;
            });
        }
    }

    @Test
    void independentReaderUsesTheConcreteSnapshotConfiguration() {
        var clients = clients("abstract-snapshot-" + UUID.randomUUID());
        try (Norveto writer = app(clients[0])) {
            write(writer, new PutCounter("counter", 1));
            write(writer, new PutCounter("counter", 2));
            // Counter snapshots on every event, so two commits leave two documents in the snapshot
            // collection.
            assertEquals(2, writer.documentStore().search("$modelSnapshots").count());
        }

        // The reader is a new app, so nothing is cached locally and any state must come from a
        // stored snapshot or from replay.
        var observed = new Observed(clients[1]);
        try (Norveto reader = app(observed.client)) {
            reader.apply(norveto -> {
                var entity = Norveto.loadModel("counter", Contract.class, false);
                assertEquals(new Counter("counter", 2), entity.get());
                assertEquals(Counter.class, entity.type());
                return null;
            });
            // A payload count of 0 means no events were replayed. The read used Counter's snapshot
            // even though Contract itself declares no snapshot settings.
            assertEquals(0, observed.payloads(), "the concrete snapshot must replace replay");
        }
    }

    @Test
    void snapshotPublishedAfterTypeSelectionCannotAdvanceTheRead() {
        var clients = clients("abstract-boundary-" + UUID.randomUUID());
        var observed = new Observed(clients[1]);
        try (Norveto writer = app(clients[0]); Norveto reader = app(observed.client)) {
            write(writer, new PutCounter("counter", 1));
            // The hook commits value 2 during the first read, after its metadata response has
            // fixed the boundary at value 1.
            observed.afterRead.set(() -> write(writer, new PutCounter("counter", 2)));

            reader.apply(norveto -> {
                var entity = Norveto.loadModel("counter", Contract.class, false);
                assertEquals(new Counter("counter", 1), entity.get());
                return null;
            });
            // getAndSet(null) in Observed clears the hook once it runs, so null here proves the
            // write happened during the read.
            assertNull(observed.afterRead.get(), "the writer must run after the metadata response");
            assertEquals(0, observed.payloads());

            // A second load starts a new boundary and now sees the snapshot for value 2.
            reader.apply(norveto -> {
                var entity = Norveto.loadModel("counter", Contract.class, false);
                assertEquals(new Counter("counter", 2), entity.get());
                return null;
            });
        }
    }

    @Test
    void batchReadsResolveEachConcreteTypeAndKeepTheRequestedOrder() {
        var clients = clients("abstract-batch-" + UUID.randomUUID());
        try (Norveto writer = app(clients[0]); Norveto reader = app(clients[1])) {
            write(writer, new PutCounter("counter", 1));
            write(writer, new PutOther("other", 2));

            reader.apply(norveto -> {
                // The ids are passed in reverse of their write order. The result must follow the
                // requested order, with each entry resolved to its own concrete class.
                var entities = norveto.modelRepository()
                        .loadAll(List.of("other", "counter"), Contract.class, false);
                assertEquals(List.of(new Other("other", 2), new Counter("counter", 1)),
                        entities.stream().map(Entity::get).toList());
                assertEquals(List.of(Other.class, Counter.class), entities.stream().map(Entity::type).toList());
                return null;
            });
        }
    }

    @Test
    void concreteDocumentPersistenceRemainsAuthoritative() {
        var clients = clients("abstract-document-" + UUID.randomUUID());
        try (Norveto writer = app(clients[0]); Norveto reader = app(clients[1])) {
            write(writer, new PutDocument("document", 3));
            reader.apply(norveto -> {
                // Document is stored as a document rather than as events, and reading it through
                // the interface must still return that stored document.
                var entity = Norveto.loadModel("document", Contract.class, false);
                assertEquals(new Document("document", 3), entity.get());
                assertEquals(Document.class, entity.type());
                return null;
            });
        }
    }

    @Test
    void cachedDocumentAliasCanBeReadThroughItsContract() {
        var clients = clients("abstract-document-alias-" + UUID.randomUUID());
        try (Norveto writer = app(clients[0]); Norveto reader = app(clients[1])) {
            // AliasedDocument is document-persisted and cached. The read below uses the alias, not
            // the id.
            write(writer, new PutAliasedDocument("document", "friendly", 3));
            awaitCacheTracking(reader);
            reader.apply(norveto -> {
                var entity = Norveto.loadModel("friendly", Contract.class, false);
                assertEquals(new AliasedDocument("document", "friendly", 3), entity.get());
                assertEquals(AliasedDocument.class, entity.type());
                return null;
            });
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void documentMovingDuringTypeSelectionIsRetriedAsACurrentRead(boolean mixedBatch) {
        var clients = clients("abstract-document-moving-" + UUID.randomUUID());
        var observed = new Observed(clients[1]);
        try (Norveto writer = app(clients[0]); Norveto reader = app(observed.client)) {
            write(writer, new PutDocument("document", 1));
            if (mixedBatch) {
                write(writer, new PutCounter("counter", 1));
            }
            // After the reader's first metadata response, the document is overwritten, and in the
            // mixed case the counter is too. The read that selected types is now stale.
            observed.afterRead.set(() -> {
                if (mixedBatch) {
                    write(writer, new PutCounter("counter", 2));
                }
                write(writer, new PutDocument("document", 2));
            });

            // Both branches expect value 2, so the stale selection must be retried against current
            // state rather than returning value 1.
            reader.apply(norveto -> {
                if (mixedBatch) {
                    assertEquals(List.of(new Counter("counter", 2), new Document("document", 2)),
                            norveto.modelRepository()
                                    .loadAll(List.of("counter", "document"), Contract.class, false).stream()
                                    .map(Entity::get).toList());
                } else {
                    assertEquals(new Document("document", 2),
                            Norveto.loadModel("document", Contract.class, false).get());
                }
                return null;
            });
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void interfaceReadDependencyCanBeReplayedAfterACommit(boolean deleteOwner) {
        var clients = clients("abstract-dependency-" + UUID.randomUUID());
        try (Norveto writer = app(clients[0]); Norveto reader = app(clients[1])) {
            // The owner has value 1 when the dependent is committed, so the dependent copies 1.
            // Afterwards the owner is changed to 2 or deleted.
            write(writer, new PutOther("owner", 1));
            write(writer, new PutDependent("dependent", "owner"));
            write(writer, deleteOwner ? new DeleteOther("owner") : new PutOther("owner", 2));

            // Rebuilding the dependent must reproduce the value captured at commit time. Reading
            // the owner through Contract must reflect the later update, or yield null after
            // deletion.
            reader.apply(norveto -> {
                var dependent = Norveto.loadModel("dependent", Dependent.class, false);
                assertEquals(new Dependent("dependent", 1), dependent.get());
                assertEquals(deleteOwner ? null : new Other("owner", 2),
                        Norveto.loadModel("owner", Contract.class, false).get());
                return null;
            });
        }
    }

    @Test
    void aliasOwnerMovingAfterTypeSelectionKeepsTheSelectedBoundary() {
        var clients = clients("abstract-alias-move-" + UUID.randomUUID());
        var observed = new Observed(clients[1]);
        try (Norveto writer = app(clients[0]); Norveto reader = app(observed.client)) {
            write(writer, new PutAliasedCounter("first", "friendly", 1));
            // Once the first metadata read has happened, "friendly" is moved away from "first" and
            // given to "second".
            observed.afterRead.set(() -> {
                write(writer, new PutAliasedCounter("first", "released", 2));
                write(writer, new PutAliasedCounter("second", "friendly", 3));
            });

            reader.apply(norveto -> {
                // The first load keeps the owner it selected, "first" with value 1, even though
                // the alias has since moved. The next load resolves "friendly" afresh to "second".
                assertEquals(new AliasedCounter("first", "friendly", 1),
                        Norveto.loadModel("friendly", Contract.class, false).get());
                assertEquals(new AliasedCounter("second", "friendly", 3),
                        Norveto.loadModel("friendly", Contract.class, false).get());
                return null;
            });
        }
    }

    @Test
    void incompatibleStoredTypeIsRejectedBeforePayloadReplay() {
        var clients = clients("abstract-type-" + UUID.randomUUID());
        var observed = new Observed(clients[1]);
        try (Norveto writer = app(clients[0]); Norveto reader = app(observed.client)) {
            // Unrelated does not implement Contract, so its stored type cannot satisfy a read
            // through the interface.
            write(writer, new PutUnrelated("unrelated"));
            reader.apply(norveto -> {
                var failure = assertThrows(EventSourcingException.class,
                        () -> Norveto.loadModel("unrelated", Contract.class, false));
                assertTrue(failure.getMessage().contains("stored type"));
                return null;
            });
            // Zero payloads shows the read was rejected from metadata alone, before any events
            // were fetched.
            assertEquals(0, observed.payloads());
        }
    }

    @Test
    void absentModelRetainsTheRequestedContract() {
        var clients = clients("abstract-absent-" + UUID.randomUUID());
        try (Norveto writer = app(clients[0]); Norveto reader = app(clients[1])) {
            reader.apply(norveto -> {
                // No model exists under this id. The empty entity still reports the requested
                // interface as its type.
                var entity = Norveto.loadModel("missing", Contract.class, false);
                assertTrue(entity.isEmpty());
                assertEquals(Contract.class, entity.type());
                return null;
            });
        }
    }

    private static Norveto app(Client client) {
        // Keepalive and the shutdown hook are disabled, so the app's lifetime is bounded by each
        // test's try-with-resources.
        var application = DefaultNorveto.builder().disableKeepalive().disableShutdownHook().build(client);
        // Every model record used by the commands is registered on each app, on both writer and
        // reader.
        application.registerHandlers(Counter.class, CachedCounter.class, Other.class, Document.class,
                AliasedDocument.class, AliasedCounter.class, Dependent.class, Unrelated.class);
        return application;
    }

    private static void write(Norveto application, Object command) {
        // join() blocks until the commit finishes. The next step, or the reader blocked inside
        // Observed's hook, therefore sees the new state.
        application.apply(norveto -> norveto.executeModelCommit(new Message(command)).join());
    }

    /**
     * Contract opts out of caching and declares no snapshots, so any cache or snapshot behaviour
     * seen in the tests must come from the concrete record.
     */
    @Model(cached = false)
    public interface Contract {
        @EntityId
        String id();
    }
    /**
     * snapshotPeriod 1 stores a snapshot after every event. The snapshot test relies on both
     * snapshots remaining after two commits.
     */
    @Model(snapshotPeriod = 1, maxSnapshotCount = -1, cached = false)
    public record Counter(@EntityId String id, int value) implements Contract {
    }
    /**
     * This is the only event-sourced record that doesn't set cached=false, which makes it the
     * subject of the cache-fencing test.
     */
    @Model
    public record CachedCounter(@EntityId String id, int value) implements Contract {
    }
    @Model(cached = false)
    public record Other(@EntityId String id, int value) implements Contract {
    }
    @Model(persistence = ModelPersistence.DOCUMENT, cached = false)
    public record Document(@EntityId String id, int value) implements Contract {
    }
    @Model(persistence = ModelPersistence.DOCUMENT)
    public record AliasedDocument(@EntityId String id, @Alias String alias, int value) implements Contract {
    }
    @Model(cached = false)
    public record AliasedCounter(@EntityId String id, @Alias String alias, int value) implements Contract {
    }
    /**
     * Dependent does not implement Contract and is always loaded by its own class.
     */
    @Model(cached = false)
    public record Dependent(@EntityId String id, int value) {
    }
    @Model(cached = false)
    public record Unrelated(@EntityId String id) {
    }
    public record PutCounter(String id, int value) {
        /**
         * A nullable current lets the same command both create and overwrite a Counter.
         */
        @Apply
        Counter apply(@Nullable Counter current) {
            return new Counter(id, value);
        }
    }
    public record PutCachedCounter(String id, int value) {
        @Apply
        CachedCounter apply() {
            return new CachedCounter(id, value);
        }
    }
    public record PutOther(String id, int value) {
        @Apply
        Other apply(@Nullable Other current) {
            return new Other(id, value);
        }
    }
    public record DeleteOther(String id) {
        /**
         * Returning null from the apply method removes the Other, so a later read through Contract
         * yields an empty value.
         */
        @Apply
        Other apply(Other current) {
            return null;
        }
    }
    public record PutDocument(String id, int value) {
        @Apply
        Document apply(@Nullable Document current) {
            return new Document(id, value);
        }
    }
    public record PutAliasedDocument(String id, String alias, int value) {
        @Apply
        AliasedDocument apply() {
            return new AliasedDocument(id, alias, value);
        }
    }
    public record PutAliasedCounter(String id, String alias, int value) {
        @Apply
        AliasedCounter apply(@Nullable AliasedCounter current) {
            return new AliasedCounter(id, alias, value);
        }
    }
    public record PutDependent(String id, String ownerId) {
        /**
         * The owner is resolved through the ownerId association at commit time. Its value is
         * copied in, so later owner changes leave the dependent unchanged.
         */
        @Apply
        Dependent apply(@Association("ownerId") Contract owner) {
            return new Dependent(id, ((Other) owner).value());
        }
    }
    public record PutUnrelated(String id) {
        @Apply
        Unrelated apply() {
            return new Unrelated(id);
        }
    }

    /**
     * Client wrapper that records model event responses and runs a one-shot hook after each read.
     */
    private static final class Observed {
        final Client client;
        /**
         * Responses are appended from whichever thread calls getModelEvents, hence the concurrent
         * list.
         */
        final List<GetModelEventsResult> responses = new CopyOnWriteArrayList<>();
        /**
         * Holds at most one pending hook and is cleared when the hook runs, so it fires after a
         * single read only.
         */
        final AtomicReference<Runnable> afterRead = new AtomicReference<>();

        Observed(Client delegate) {
            // Every client method passes through to the delegate except the two stubbed below.
            client = mock(Client.class, delegatesTo(delegate));
            var eventStore = delegate.getEventStoreClient();
            var observedEventStore = mock(EventStoreClient.class, delegatesTo(eventStore));
            doAnswer(invocation -> {
                // The real response is fetched before the hook runs. Writes made by the hook
                // therefore land after the reader's boundary is fixed but before the reader
                // receives the response.
                GetModelEventsResult result = eventStore.getModelEvents(invocation.getArgument(0));
                responses.add(result);
                // getAndSet(null) takes the hook before running it. A nested read during the hook
                // can't trigger it a second time.
                Runnable action = afterRead.getAndSet(null);
                if (action != null) {
                    action.run();
                }
                return result;
            }).when(observedEventStore).getModelEvents(any());
            doReturn(observedEventStore).when(client).getEventStoreClient();
            // A null namespace returns the wrapper, so default-namespace lookups keep going
            // through the observed event store. Other namespaces get the delegate's unobserved
            // client.
            doAnswer(invocation -> invocation.getArgument(0) == null
                    ? client : delegate.forNamespace(invocation.getArgument(0)))
                    .when(client).forNamespace(any());
        }

        /**
         * Sums event payloads and state indices across all recorded responses. For example, one
         * response with 2 payloads and 1 state index counts 3, while 0 means no event data was
         * delivered.
         */
        long payloads() {
            return responses.stream().mapToLong(response ->
                    response.getPayloads().size() + response.getPayloadStateIndices().length).sum();
        }
    }
}
