/*
 * Checks how a reading app rebuilds an aliased counter model from stored events and snapshots, and
 * which storage calls it makes to do so. Each scenario writes history through an app on
 * clients[0], closes or keeps it, then reads through an app whose Client is wrapped by Reads.
 * Reads counts combined reconstruction calls, separate model-event fetches, snapshot searches and
 * replayed payloads. Subclasses only supply the clients, and each test asserts both the loaded
 * model and those counts.
 */
package io.norveto.sdk.test.contracts;

import io.norveto.common.Guarantee;
import io.norveto.common.api.Data;
import io.norveto.common.api.modeling.GetModelEvents;
import io.norveto.common.api.modeling.GetModelEventsResult;
import io.norveto.common.api.modeling.GetModelReconstruction;
import io.norveto.common.api.modeling.GetModelReconstructionResult;
import io.norveto.common.api.modeling.ModelEventStreamRequest;
import io.norveto.common.api.modeling.ModelReadBoundary;
import io.norveto.common.api.modeling.ModelReconstructionLoader;
import io.norveto.common.api.modeling.ModelSnapshotMutation;
import io.norveto.common.api.search.SerializedDocument;
import io.norveto.common.application.SimplePropertySource;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.Message;
import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.client.Client;
import io.norveto.sdk.modeling.Graph;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.persisting.eventsourcing.client.EventStoreClient;
import io.norveto.sdk.persisting.search.client.SearchClient;
import io.norveto.sdk.test.contracts.ModelSnapshotContract.AliasedCounter;
import io.norveto.sdk.test.contracts.ModelSnapshotContract.SetAliasedCounter;
import io.norveto.sdk.test.contracts.ModelSnapshotContract.SetAliasedHistory;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.AdditionalAnswers;

import static io.norveto.sdk.persisting.repository.ModelCacheTestSupport.awaitCacheTracking;
import static io.norveto.sdk.persisting.repository.ModelCacheTestSupport.clearCacheAndAwait;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

/** Verifies combined model reconstruction reads. */
@Timeout(30)
@TestInstance(TestInstance.Lifecycle.PER_METHOD)
public abstract class ModelReconstructionContract {
    /**
     * Every id shares a random prefix, and with the per-method lifecycle each test gets fresh ids,
     * so scenarios never collide in a shared store. The seed commands pair canonicalId with
     * aliasId as its alias.
     */
    private final String idPrefix = UUID.randomUUID() + "-", canonicalId = idPrefix + "canonical",
            aliasId = idPrefix + "friendly", otherId = idPrefix + "other", absentId = idPrefix + "absent";

    /**
     * Callers use index 0 for writing and index 1 for reading; the two may be the same instance,
     * which the missing-model test checks.
     */
    protected abstract Client[] clients(String namespace);
    /** Override to supply clients whose models are independent of other scenarios. */
    protected Client[] clientsForIndependentModels(String namespace) {
        // The default reuses clients, so models stay independent only through the unique namespace
        // each test passes.
        return clients(namespace);
    }

    @ParameterizedTest
    @CsvSource({"canonical,250,0", "friendly,250,0", "canonical,252,2", "friendly,252,2",
                "canonical,1,1", "friendly,1,1"})
    void coldReadUsesOneRequest(String id, int history, int payloads) {
        id = idPrefix + id;
        Client[] clients = clientsForIndependentModels("reconstruction-" + UUID.randomUUID());
        // The writer is closed before the reader is built, so the reader starts with nothing
        // loaded and must go to storage.
        try (var writer = app(clients[0])) {
            seed(writer, history);
        }
        // With capable true, the observed store reports reconstruction support only when the real
        // event store does for the real search client.
        var observed = new Reads(clients[1], true);
        try (var reader = app(observed.client)) {
            assertEquals(new AliasedCounter(canonicalId, aliasId, history), read(reader, id));
            assertEquals(1, observed.combined.get());
            assertEquals(0, observed.events.get());
            assertEquals(0, observed.searches.get());
            assertEquals(payloads, observed.payloads.get());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"canonical", "friendly"})
    void olderPeerRetainsSeparateReads(String id) {
        id = idPrefix + id;
        Client[] clients = clientsForIndependentModels("legacy-reconstruction-" + UUID.randomUUID());
        try (var writer = app(clients[0])) {
            seed(writer, 250);
        }
        // With capable false the SDK must use separate reads. The expected counts show a read by
        // alias costs one more event fetch and one more snapshot search than a read by canonical
        // id.
        var observed = new Reads(clients[1], false);
        try (var reader = app(observed.client)) {
            assertEquals(new AliasedCounter(canonicalId, aliasId, 250), read(reader, id));
            assertEquals(0, observed.combined.get());
            assertEquals(id.equals(canonicalId) ? 1 : 2, observed.events.get());
            assertEquals(id.equals(canonicalId) ? 1 : 2, observed.searches.get());
            assertEquals(0, observed.payloads.get());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"canonical", "friendly"})
    void capabilityLossBeforeSendStillSelectsTheOrdinarySnapshot(String id) {
        id = idPrefix + id;
        Client[] clients = clientsForIndependentModels("reconstruction-downgrade-" + UUID.randomUUID());
        try (var writer = app(clients[0])) {
            seed(writer, 250);
        }
        var observed = new Reads(clients[1], true);
        // The observer now answers unsupportedPeer without calling the delegate. The attempt is
        // still counted, and the separate-read counts must match the legacy test.
        observed.unavailable.set(true);
        try (var reader = app(observed.client)) {
            assertEquals(new AliasedCounter(canonicalId, aliasId, 250), read(reader, id));
            assertEquals(1, observed.combined.get(), "attempt is completed locally without sending to the old peer");
            assertEquals(id.equals(canonicalId) ? 1 : 2, observed.events.get());
            assertEquals(id.equals(canonicalId) ? 1 : 2, observed.searches.get());
            assertEquals(0, observed.payloads.get(), "the ordinary snapshot must still be selected");
        }
    }

    @Test
    void customSearchDecoratorKeepsItsSnapshotRoute() {
        Client[] clients = clientsForIndependentModels("reconstruction-custom-" + UUID.randomUUID());
        try (var writer = app(clients[0])) {
            seed(writer, 250);
        }
        var observed = new Reads(clients[1], true);
        // This replaces the constructor's answer: the capability check is passed straight to the
        // delegate with whatever search client the SDK hands in. The assertions expect no combined
        // call and both snapshot searches to go through the wrapper.
        doAnswer(i -> observed.delegate.supportsModelReconstruction(i.getArgument(0)))
                .when(observed.observed).supportsModelReconstruction(any());
        try (var reader = app(observed.client)) {
            assertEquals(new AliasedCounter(canonicalId, aliasId, 250), read(reader, aliasId));
            assertEquals(0, observed.combined.get());
            assertEquals(2, observed.searches.get(), "the custom SearchClient must still observe snapshot reads");
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {25, 275})
    void strayLiteralSnapshotCannotSeedAnotherAliasOwner(int history) {
        Client[] clients = clientsForIndependentModels("reconstruction-stray-" + UUID.randomUUID());
        try (var writer = app(clients[0])) {
            seed(writer, history);
            // The stray snapshot is keyed by the alias id and names a payload type nothing
            // registers. The read must still return the canonical owner's state, for both a short
            // history (25) and a longer one (275).
            var stray = new ModelSnapshotMutation(new Data<>(
                    "{}".getBytes(StandardCharsets.UTF_8), "unused.snapshot.type", 0, "application/json"),
                    0L, 25, -1, null).toDocument(aliasId, 99L, 0L);
            // STORED plus join ensures the stray document is indexed before the writer closes and
            // the reader starts.
            writer.client().getSearchClient().index(List.of(stray), Guarantee.STORED, false).join();
        }
        var observed = new Reads(clients[1], true);
        try (var reader = app(observed.client)) {
            assertEquals(new AliasedCounter(canonicalId, aliasId, history), read(reader, aliasId));
            assertEquals(1, observed.combined.get());
            assertEquals(0, observed.events.get());
            assertEquals(0, observed.payloads.get(), "only the canonical owner's snapshot/suffix reaches the SDK");
        }
    }

    @Test
    void deletedPrimaryKeepsPrecedenceAndReplaysOnlyTheDeletionAfterItsSnapshot() {
        Client[] clients = clientsForIndependentModels("reconstruction-deleted-" + UUID.randomUUID());
        // This writer enables norveto.model.aliasTargets, unlike app(), so that another model can
        // claim canonicalId as its alias.
        try (var writer = DefaultNorveto.builder().disableKeepalive()
                .disableShutdownHook().replacePropertySource(p -> new SimplePropertySource(
                        Map.of("norveto.model.aliasTargets", "true"))).build(clients[0])) {
            writer.registerHandlers(AliasedCounter.class);
            seed(writer, 25);
            // The delete command's apply returns null, so the canonical model ends deleted after
            // its seeded snapshot.
            write(writer, new DeleteAliasedCounter(canonicalId));
            // otherId now claims canonicalId as an alias. The read below must still resolve to the
            // deleted primary and return null, not otherId's model.
            write(writer, new SetAliasedHistory(otherId, canonicalId, 25));
        }
        var observed = new Reads(clients[1], true);
        try (var reader = app(observed.client)) {
            assertNull(read(reader, canonicalId));
            assertEquals(1, observed.combined.get());
            assertEquals(1, observed.payloads.get(), "retained snapshot plus deletion, without replaying older events");
            assertEquals(0, observed.events.get());
        }
    }

    @Test
    void historicalReadKeepsItsSnapshotBoundary() {
        Client[] clients = clientsForIndependentModels("historical-reconstruction-" + UUID.randomUUID());
        long boundary;
        try (var writer = app(clients[0])) {
            seed(writer, 250);
            // The state index from a current-boundary event read, taken before the 251 command,
            // serves as the historical boundary.
            boundary = writer.client().getEventStoreClient().getModelEvents(new GetModelEvents(
                    List.of(new ModelEventStreamRequest(canonicalId, -1L, 0)), ModelReadBoundary.current(), 0L))
                    .getStateIndex();
            write(writer, new SetAliasedCounter(canonicalId, aliasId, 251));
        }
        var observed = new Reads(clients[1], true);
        try (var reader = app(observed.client)) {
            assertEquals(new AliasedCounter(canonicalId, aliasId, 250), reader.apply(norveto ->
                    norveto.modelRepository().loadGraphAt(canonicalId, AliasedCounter.class, boundary,
                                                      Graph.Options.DEFAULT).get()));
            assertEquals(0, observed.combined.get());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void cachePublicationRetainsTheFenceFromBeforeTheRead(boolean clear) {
        Client[] clients = clientsForIndependentModels("reconstruction-fence-" + UUID.randomUUID());
        var observed = new Reads(clients[1], true);
        try (var writer = app(clients[0]); var reader = app(observed.client)) {
            seed(writer, 250);
            awaitCacheTracking(reader);
            // Reads takes the hook with getAndSet(null), so the cache is cleared only after the
            // first combined read, never after the second.
            if (clear) observed.afterRead.set(() -> clearCacheAndAwait(reader));
            reader.apply(norveto -> {
                var first = Norveto.loadModel(canonicalId, AliasedCounter.class, false).get();
                var next = Norveto.loadModel(canonicalId, AliasedCounter.class, false).get();
                assertEquals(first, next);
                if (clear) assertNotSame(first, next);
                else assertSame(first, next);
                return null;
            });
            assertEquals(clear ? 2 : 1, observed.combined.get());
        }
    }

    @Test
    void unreadableSeedFallsBackToReplayAtTheSelectedBoundary() {
        Client[] clients = clientsForIndependentModels("unreadable-reconstruction-" + UUID.randomUUID());
        try (var writer = app(clients[0])) {
            seed(writer, 25);
            var retained = writer.documentStore().search("$modelSnapshots").matchFacet("modelId", canonicalId)
                    .fetchFirst(SerializedDocument.class).orElseThrow();
            // Index an unreadable snapshot at the state index of the retained snapshot.
            var corrupt = new ModelSnapshotMutation(new Data<>(
                    "{}".getBytes(StandardCharsets.UTF_8), "missing.snapshot.type", 5, "application/json"),
                    0L, 25, -1, null).toDocument(canonicalId, 24L,
                                                 ModelReconstructionLoader.stateIndex(retained));
            // STORED plus join ensures the corrupt snapshot exists before the reader runs.
            writer.client().getSearchClient().index(List.of(corrupt), Guarantee.STORED, false).join();
        }
        var observed = new Reads(clients[1], true);
        try (var reader = app(observed.client)) {
            assertEquals(new AliasedCounter(canonicalId, aliasId, 25), read(reader, aliasId));
            assertEquals(1, observed.combined.get());
            assertEquals(1, observed.events.get());
            assertEquals(25, observed.payloads.get());
        }
    }

    @Test
    void primaryIdentityStillWinsOverAnEqualAlias() {
        Client[] clients = clientsForIndependentModels("reconstruction-shadow-" + UUID.randomUUID());
        try (var writer = DefaultNorveto.builder().disableKeepalive()
                .disableShutdownHook().replacePropertySource(p -> new SimplePropertySource(
                        Map.of("norveto.model.aliasTargets", "true"))).build(clients[0])) {
            writer.registerHandlers(AliasedCounter.class);
            seed(writer, 250);
            write(writer, new SetAliasedHistory(aliasId, otherId, 25));
        }
        var observed = new Reads(clients[1], true);
        try (var reader = app(observed.client)) {
            assertEquals(new AliasedCounter(aliasId, otherId, 25), read(reader, aliasId));
            assertEquals(1, observed.combined.get());
            assertEquals(0, observed.payloads.get());
        }
    }

    @Test
    void suffixContinuesInCanonicalPagesAtTheSelectedBoundary() {
        Client[] clients = clientsForIndependentModels("reconstruction-pages-" + UUID.randomUUID());
        try (var writer = app(clients[0])) {
            seed(writer, 25);
            // Commands 26 through 175 add 150 events after the 25 seeded ones.
            for (int i = 26; i <= 175; i++) {
                write(writer, new SetAliasedCounter(canonicalId, aliasId, i));
            }
            // Drop snapshots after sequence 24 so the replayed suffix spans more than one page.
            for (var snapshot : writer.documentStore().search("$modelSnapshots")
                    .matchFacet("modelId", canonicalId).<SerializedDocument>fetchAll(SerializedDocument.class)) {
                // Only snapshots at sequence 24 or lower survive, so replay must cover all 150
                // later events.
                if (ModelReconstructionLoader.sequence(snapshot) > 24) {
                    writer.documentStore().deleteDocument(snapshot.getId(), "$modelSnapshots", Guarantee.STORED).join();
                }
            }
        }
        var observed = new Reads(clients[1], true);
        try (var reader = app(observed.client)) {
            assertEquals(new AliasedCounter(canonicalId, aliasId, 175), read(reader, aliasId));
            assertEquals(1, observed.combined.get());
            // The combined reply does not hold the whole suffix, so the SDK fetches the rest with
            // one ordinary event read; payloads from both routes add up to 150.
            assertEquals(1, observed.events.get(), "the suffix continues after the first 128 memberships");
            assertEquals(150, observed.payloads.get());
            // No snapshot search is made, because the selected snapshot arrives inside the
            // combined reply.
            assertEquals(0, observed.searches.get());
        }
    }

    @Test
    void missingModelReturnsEmptyWithoutSnapshotSearchFromSdk() {
        // Plain clients(...) is enough here because nothing is written.
        Client[] clients = clients("reconstruction-missing-" + UUID.randomUUID());
        // The writer client is unused, so it is shut down, but only when it is a separate
        // instance, since the reader still needs clients[1].
        if (clients[0] != clients[1]) clients[0].shutDown();
        var observed = new Reads(clients[1], true);
        try (var reader = app(observed.client)) {
            assertNull(read(reader, absentId));
            assertEquals(1, observed.combined.get());
            assertEquals(0, observed.searches.get());
        }
    }

    private void seed(Norveto writer, int history) {
        // The history command covers up to the largest multiple of 25 not above history, but at
        // least 1. For example, 252 gives end 250 followed by single commands 251 and 252. History
        // 1 gives 1 - 1 = 0, raised to end 1 with no loop iterations.
        int end = Math.max(1, history - history % 25);
        write(writer, new SetAliasedHistory(canonicalId, aliasId, end));
        for (int i = end + 1; i <= history; i++) {
            write(writer, new SetAliasedCounter(canonicalId, aliasId, i));
        }
    }
    private static Norveto app(Client client) {
        // Keepalive and the shutdown hook are disabled because each test closes the app itself
        // with try-with-resources.
        var result = DefaultNorveto.builder().disableKeepalive().disableShutdownHook().build(client);
        result.registerHandlers(AliasedCounter.class);
        return result;
    }
    private static Object read(Norveto app, String id) {
        // Returns the loaded model, or null when none exists, as the missing and deleted tests
        // expect.
        return app.apply(norveto -> Norveto.loadModel(id, AliasedCounter.class, false).get());
    }
    private static void write(Norveto app, Object command) {
        // join waits for each commit, so seeded commands are stored in order before the next one
        // is sent.
        app.apply(norveto -> norveto.executeModelCommit(new Message(command)).join());
    }

    public record DeleteAliasedCounter(String id) {
        /**
         * Returning null from apply makes this command delete an existing AliasedCounter.
         */
        @Apply AliasedCounter apply(AliasedCounter previous) { return null; }
    }

    /**
     * Wraps a storage client so the SDK's read calls can be counted and, optionally, altered. All
     * fields are shared between the test thread and the mocked answers.
     */
    private static final class Reads {
        final Client client;
        final AtomicInteger combined = new AtomicInteger();
        final AtomicInteger events = new AtomicInteger();
        final AtomicInteger searches = new AtomicInteger();
        final AtomicInteger payloads = new AtomicInteger();
        final AtomicReference<Runnable> afterRead = new AtomicReference<>();
        final AtomicBoolean unavailable = new AtomicBoolean();
        final EventStoreClient observed;
        final EventStoreClient delegate;

        Reads(Client storage, boolean capable) {
            // Every Client call goes to storage except the event store, search client and
            // forNamespace calls overridden below.
            client = mock(Client.class, AdditionalAnswers.delegatesTo(storage));
            delegate = storage.getEventStoreClient();
            observed = mock(EventStoreClient.class, AdditionalAnswers.delegatesTo(delegate));
            // This answer checks the real store against the real search client, so the wrapper
            // never affects whether reconstruction is supported.
            doAnswer(i -> capable && delegate.supportsModelReconstruction(storage.getSearchClient()))
                    .when(observed).supportsModelReconstruction(any());
            doAnswer(i -> {
                combined.incrementAndGet();
                GetModelReconstruction request = i.getArgument(0);
                // When unavailable is set, the reply is built locally with the request's id and
                // the delegate is never called.
                GetModelReconstructionResult result = unavailable.get()
                        ? GetModelReconstructionResult.unsupportedPeer(request.getRequestId())
                        : delegate.getModelReconstruction(request);
                // Payloads are counted only from supported replies; an unsupported reply has none
                // to count.
                if (result.isSupported()) payloads.addAndGet(result.getEvents().getPayloads().size());
                // getAndSet(null) ensures the hook runs at most once, after the result is fetched
                // and before it is returned to the SDK.
                Runnable action = afterRead.getAndSet(null);
                if (action != null) action.run();
                return result;
            }).when(observed).getModelReconstruction(any());
            doAnswer(i -> {
                events.incrementAndGet();
                GetModelEventsResult result = delegate.getModelEvents(i.getArgument(0));
                // Separate event fetches add to the same payload counter, so tests can compare
                // totals across both routes.
                payloads.addAndGet(result.getPayloads().size());
                return result;
            }).when(observed).getModelEvents(any());
            doReturn(observed).when(client).getEventStoreClient();
            SearchClient search = storage.getSearchClient();
            SearchClient observedSearch = mock(SearchClient.class, AdditionalAnswers.delegatesTo(search));
            // Only search(query, int) calls are counted; other SearchClient methods pass through
            // uncounted.
            doAnswer(i -> { searches.incrementAndGet(); return search.search(i.getArgument(0), i.getArgument(1)); })
                    .when(observedSearch).search(any(), anyInt());
            doReturn(observedSearch).when(client).getSearchClient();
            // A null namespace keeps the wrapper itself; any other namespace returns storage's own
            // client, whose calls are not counted.
            doAnswer(i -> i.getArgument(0) == null ? client : storage.forNamespace(i.getArgument(0)))
                    .when(client).forNamespace(any());
        }
    }
}
