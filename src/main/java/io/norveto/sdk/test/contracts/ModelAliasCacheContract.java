/*
 * Checks that automatic Model caching keeps alias lookups correct: which owner an alias resolves
 * to, which value comes back, and how many storage requests each read makes. Each test opens a
 * Session with two apps in one random namespace. The reader runs over an ObservedClient, a proxy
 * that records every getModelEvents request with its result metric, graph reads, search calls and
 * tracker polls. The writer has caching disabled. Helpers commit through the writer, wait until
 * the reader's tracker has polled past a state index, and clear the reader's cache synchronously.
 * After ObservedClient.reset(), assertions therefore see only the requests made by the next read.
 * Subclasses supply the clients through clients(namespace).
 */
package io.norveto.sdk.test.contracts;

import io.norveto.common.Guarantee;
import io.norveto.common.api.modeling.CommitModels;
import io.norveto.common.api.modeling.GetModelEvents;
import io.norveto.common.api.modeling.GetModelEventsResult;
import io.norveto.common.api.modeling.ModelCommitStep;
import io.norveto.common.api.modeling.ModelCommitTarget;
import io.norveto.common.api.modeling.ModelConflictPolicy;
import io.norveto.common.api.modeling.ModelDeletionCascade;
import io.norveto.common.api.modeling.ModelReadBoundary;
import io.norveto.common.api.modeling.TrackModelUpdates;
import io.norveto.common.caching.CacheEviction;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.Message;
import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.client.Client;
import io.norveto.sdk.modeling.Alias;
import io.norveto.sdk.modeling.Entity;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.Model;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.persisting.eventsourcing.EventSourcingException;
import io.norveto.sdk.persisting.eventsourcing.client.EventStoreClient;
import io.norveto.sdk.persisting.search.client.SearchClient;
import io.norveto.sdk.test.SpyingClient;

import jakarta.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static io.norveto.common.ObjectUtils.unwrapException;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Proves that the transparent Model cache preserves alias semantics.
 *
 * <p>Storage assertions are behavioral -- exact request/metric shape, ordinary ordered history through one
 * `getModelEvents` request, and absence of graph/search reads.</p>
 */
@Timeout(30)
public abstract class ModelAliasCacheContract {
    /**
     * Canonical entity id; the first PutItem binds ALIAS to it with value 1.
     */
    private static final String OWNER = "custom-owner";
    private static final String ALIAS = "friendly-name";

    /**
     * Index 0 becomes the observed reader client and index 1 the writer client. Both must reach
     * the same store, because every test reads through one what it wrote through the other.
     */
    protected abstract Client[] clients(String namespace);

    /**
     * After a cold start the first two alias reads each replay the full history in a single
     * request. From the third read on, the alias is served from cache after one head-only request.
     * Owner reads make no request at all, and clearing the cache starts the count over.
     */
    @Test
    void coldAliasesRetainOneRequestAndWarmAliasesReadOnlyTheFreshHead() {
        try (var session = session(true)) {
            prepareColdReader(session);

            for (int attempt = 0; attempt < 4; attempt++) {
                session.observed.reset();
                assertItem(session.reader, ALIAS, new Item(OWNER, ALIAS, 1));
                if (attempt < 2) {
                    assertReplay(session.observed, ALIAS);
                } else {
                    assertHeadOnly(session.observed, ALIAS);
                }
            }

            session.observed.reset();
            assertItem(session.reader, OWNER, new Item(OWNER, ALIAS, 1));
            // The alias replays have already cached the owner entity, so a read by canonical id
            // touches no storage.
            assertEquals(0, session.observed.reads.size(), "Canonical reads must remain cache hits");

            // Clearing also drops what the cache knew about the alias, so the next alias read must
            // replay again.
            clearCacheAndAwait(session.reader);
            session.observed.reset();
            assertItem(session.reader, ALIAS, new Item(OWNER, ALIAS, 1));
            assertReplay(session.observed, ALIAS);
        }
    }

    /**
     * An owner that is warm does not make its alias warm. The alias still costs one replay, but
     * only one: the very next alias read is already head-only, unlike the two replays of a fully
     * cold start.
     */
    @Test
    void anAlreadyWarmOwnerIsReusedAfterTheAliasIdentityHasBeenObserved() {
        try (var session = session(true)) {
            prepareColdReader(session);

            assertItem(session.reader, OWNER, new Item(OWNER, ALIAS, 1));

            session.observed.reset();
            assertItem(session.reader, ALIAS, new Item(OWNER, ALIAS, 1));
            // The alias is cold: retain only alias identity and let the normal ordered replay validate this exact head.
            assertReplay(session.observed, ALIAS);

            session.observed.reset();
            assertItem(session.reader, ALIAS, new Item(OWNER, ALIAS, 1));
            assertHeadOnly(session.observed, ALIAS);

            session.observed.reset();
            assertItem(session.reader, OWNER, new Item(OWNER, ALIAS, 1));
            assertEquals(0, session.observed.reads.size());
        }
    }

    /**
     * Alias bindings follow the latest writes even when the old binding is cached. A graph pinned
     * at an earlier state index keeps showing that state, while its current() view follows the
     * entity it belonged to.
     */
    @Test
    void reassignmentRemovalAndUpdatesRetainCurrentBindingsAndPinnedHistory() {
        try (var session = session(true)) {
            prepareColdReader(session);
            warmAlias(session);

            var pinned = session.reader.apply(norveto -> {
                var latest = Norveto.loadGraph(ALIAS, Item.class, false);
                latest.id();
                return latest.atStateIndex(latest.stateIndex());
            });

            // The alias is released by the old owner before it is claimed by the new one.
            put(session.writer, OWNER, "released", 2);
            put(session.writer, "second-owner", ALIAS, 9);
            assertItem(session.reader, ALIAS, new Item("second-owner", ALIAS, 9));

            // The pinned graph keeps its historical view while its current view follows the owner.
            assertEquals(new Item(OWNER, ALIAS, 1), pinned.get());
            assertEquals(new Item(OWNER, "released", 2), pinned.current().get());

            put(session.writer, "second-owner", ALIAS, 10);
            assertItem(session.reader, ALIAS, new Item("second-owner", ALIAS, 10));

            // A null alias unbinds it, so an alias lookup then finds no entity and the value is
            // null.
            put(session.writer, "second-owner", null, 11);
            assertItem(session.reader, ALIAS, null);

            // The original owner may claim the alias again, and the cache must not serve the stale
            // value 1.
            put(session.writer, OWNER, ALIAS, 3);
            assertItem(session.reader, ALIAS, new Item(OWNER, ALIAS, 3));
        }
    }

    /**
     * Removing an owner hides the alias without reviving a cached copy. DeleteItem only clears the
     * state, so the same id can be written again. deleteModel makes the id refuse further commits,
     * yet another id can still take the alias, and that binding survives a cache clear.
     */
    @Test
    void deletionAndErasureDoNotResurrectCachedOwnersAndAliasesRemainReusable() {
        try (var session = session(true)) {
            prepareColdReader(session);
            warmAlias(session);

            write(session.writer, new DeleteItem(OWNER));
            assertItem(session.reader, ALIAS, null);

            put(session.writer, OWNER, ALIAS, 2);
            assertItem(session.reader, ALIAS, new Item(OWNER, ALIAS, 2));

            session.writer.modelRepository().deleteModel(OWNER, ModelDeletionCascade.NONE).join();
            assertItem(session.reader, ALIAS, null);
            // After deleteModel, a commit to the same id must fail instead of silently recreating
            // it.
            assertThrows(RuntimeException.class, () -> put(session.writer, OWNER, ALIAS, 3));

            put(session.writer, "replacement", ALIAS, 7);
            assertItem(session.reader, ALIAS, new Item("replacement", ALIAS, 7));
            clearCacheAndAwait(session.reader);
            assertItem(session.reader, ALIAS, new Item("replacement", ALIAS, 7));
        }
    }

    /**
     * A primary entity whose id equals the alias string takes precedence over a cached alias
     * binding. Once that primary is deleted, the alias lookup returns null rather than falling
     * back to OWNER, while OWNER itself still reads normally.
     */
    @Test
    void newLiveAndDeletedPrimariesShadowAnAlreadyCachedAlias() {
        try (var session = session(true)) {
            prepareColdReader(session);
            warmAlias(session);

            createPrimary(session.writer, new PutItem(ALIAS, null, 99), "AliasCacheItem");
            assertItem(session.reader, ALIAS, new Item(ALIAS, null, 99));

            write(session.writer, new DeleteItem(ALIAS));
            // The deletion's state index is taken from the writer. The reader waits for its
            // tracker to pass that index, so the null result cannot come from an update that has
            // not been delivered yet.
            var deletion = session.writer.apply(norveto -> Norveto.loadCurrentGraph(ALIAS, Item.class, false)
                    .stateIndex());
            awaitTrackedThrough(session.observed.polls, deletion);
            assertItem(session.reader, ALIAS, null);
            assertItem(session.reader, OWNER, new Item(OWNER, ALIAS, 1));
        }
    }

    /**
     * When ALIAS names a primary of another model type, loading it as Item must fail with an
     * EventSourcingException. It must not quietly resolve to the owner cached under the alias.
     */
    @Test
    void aWrongTypePrimaryNeverFallsBackToTheCachedAliasOwner() {
        try (var session = session(true)) {
            prepareColdReader(session);
            warmAlias(session);

            createPrimary(session.writer, new PutOther(ALIAS), "AliasCacheOther");

            var failure = assertThrows(RuntimeException.class, () -> read(session.reader, ALIAS));
            assertInstanceOf(EventSourcingException.class, unwrapException(failure));
            assertItem(session.reader, OWNER, new Item(OWNER, ALIAS, 1));
        }
    }

    /**
     * The hook reassigns the alias inside the storage call, after the head response exists but
     * before the reader uses it. The read must still answer from that response's boundary, giving
     * OWNER with value 1. The following read must then see the new owner.
     */
    @Test
    void aReassignmentAfterTheHeadResponseRetainsThatReadBoundary() {
        try (var session = session(true)) {
            prepareColdReader(session);
            warmAlias(session);

            session.observed.afterAliasResponse.set(() -> {
                put(session.writer, OWNER, "released", 2);
                put(session.writer, "second-owner", ALIAS, 9);
            });

            assertItem(session.reader, ALIAS, new Item(OWNER, ALIAS, 1));
            // The hook clears itself when it runs, so null here proves the reassignment happened
            // during the read.
            assertNull(session.observed.afterAliasResponse.get(), "The controlled mutation must actually run");
            assertItem(session.reader, ALIAS, new Item("second-owner", ALIAS, 9));
        }
    }

    /**
     * Both opt-outs must bypass the cache. When true, the reader app is built without automatic
     * caching and reads Item. When false, caching is on but the Uncached model is declared with
     * cached = false. In both cases each read replays in full and returns an equal but distinct
     * object.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void applicationAndModelCacheOptOutsContinueToReplay(boolean applicationOptOut) {
        try (var session = session(!applicationOptOut)) {
            write(session.writer, applicationOptOut
                    ? new PutItem(OWNER, ALIAS, 1)
                    : new PutUncached(OWNER, ALIAS));

            var first = uncachedRead(session.reader, applicationOptOut);
            session.observed.reset();
            var second = uncachedRead(session.reader, applicationOptOut);
            assertEquals(first, second);
            assertNotSame(first, second);
            assertReplay(session.observed, ALIAS);
        }
    }

    /**
     * Loads by ALIAS, so the result also depends on alias resolution.
     */
    private static Object uncachedRead(Norveto reader, boolean applicationOptOut) {
        return reader.apply(norveto -> applicationOptOut
                ? Norveto.loadModel(ALIAS, Item.class, false).get()
                : Norveto.loadModel(ALIAS, Uncached.class, false).get());
    }

    /**
     * Builds the reader over a spying wrapper around the first client and the uncached writer over
     * the second. If building the reader throws, the writer is closed and the first client is shut
     * down before the failure is rethrown. Any cleanup errors are attached as suppressed
     * exceptions.
     */
    private Session session(boolean caching) {
        var pair = clients("alias-cache-contract-" + UUID.randomUUID());
        var observed = new ObservedClient(pair[0]);
        var writer = app(pair[1], false);
        try {
            return new Session(app(observed, caching), writer, observed);
        } catch (RuntimeException | Error failure) {
            try {
                writer.close();
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            try {
                pair[0].shutDown();
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    /**
     * Keepalive, the shutdown hook and tracking metrics are disabled, so the spy sees no unrelated
     * traffic and closing the session leaves nothing registered.
     */
    private static Norveto app(Client client, boolean caching) {
        var builder = DefaultNorveto.builder()
                .disableKeepalive()
                .disableShutdownHook()
                .disableTrackingMetrics();
        if (!caching) {
            builder.disableAutomaticModelCaching();
        }
        return builder.build(client);
    }

    /**
     * Writes OWNER with alias and value 1, then reads it once through the reader. It waits until
     * the reader's tracker has polled beyond the writer's current state index, and then clears the
     * cache. Later observed reads start cold, with no tracker catch-up still running.
     */
    private static void prepareColdReader(Session session) {
        put(session.writer, OWNER, ALIAS, 1);
        assertItem(session.reader, OWNER, new Item(OWNER, ALIAS, 1));
        var boundary = session.writer.apply(norveto -> Norveto.loadCurrentGraph(OWNER, Item.class, false)
                .stateIndex());
        awaitTrackedThrough(session.observed.polls, boundary);
        clearCacheAndAwait(session.reader);
    }

    /**
     * Three alias reads: two replays plus one head read. Per the first test, this leaves the alias
     * fully warm.
     */
    private static void warmAlias(Session session) {
        for (int attempt = 0; attempt < 3; attempt++) {
            assertItem(session.reader, ALIAS, new Item(OWNER, ALIAS, 1));
        }
    }

    private static void put(Norveto app, String id, String alias, int value) {
        write(app, new PutItem(id, alias, value));
    }

    /**
     * Runs the command as a model commit and blocks until it completes, so every later read
     * happens after the write.
     */
    private static void write(Norveto app, Object command) {
        app.apply(norveto -> norveto.executeModelCommit(new Message(command)).join());
    }

    /**
     * Goes straight to the event store, so the model layer cannot resolve ALIAS as an alias. A
     * GetModelEvents request with an empty list only yields the current state index, which becomes
     * the commit boundary. The single step stores and applies the event to a target with id ALIAS
     * of the given model type. The empty alias list means the target declares no alias. The commit
     * must be accepted.
     */
    private static void createPrimary(Norveto app, Object event, String type) {
        long boundary = app.client().getEventStoreClient()
                .getModelEvents(new GetModelEvents(List.of(), ModelReadBoundary.current(), 0L))
                .getStateIndex();
        var target = ModelCommitTarget.builder().modelId(ALIAS).modelType(type).expectedSequenceNumber(-1L)
                .storeEvent(true).updateState(true).relationships(List.of()).aliases(List.of()).build();
        var result = app.client().getEventStoreClient().commitModels(new CommitModels(
                UUID.randomUUID().toString(), boundary, List.of(ALIAS),
                List.of(new ModelCommitStep(new Message(event).serialize(app.serializer()), true, List.of(target))),
                ModelConflictPolicy.RETRY, Guarantee.STORED, false)).join();
        assertTrue(result.isAccepted());
    }

    /**
     * Reports the id the entity resolved to as well as its value. A lookup by alias therefore
     * reveals which owner answered.
     */
    private static Lookup read(Norveto reader, String key) {
        return reader.apply(norveto -> {
            Entity<Item> entity = Norveto.loadModel(key, Item.class, false);
            return new Lookup(entity.id().toString(), entity.get());
        });
    }

    /**
     * When a value is expected, the resolved id must also equal that value's id, proving that the
     * alias reached that owner. A null expectation checks only that no value was found.
     */
    private static void assertItem(Norveto reader, String key, @Nullable Item expected) {
        var result = read(reader, key);
        assertEquals(expected, result.item());
        if (expected != null) {
            assertEquals(expected.id(), result.id());
        }
    }

    /**
     * A replay is one plain GetModelEvents request naming only the key and returning exactly one
     * event payload of non-zero size. Every model in these tests holds one event at the time of
     * reading.
     */
    private static void assertReplay(ObservedClient client, String key) {
        assertEquals(1, client.reads.size(), "A cold alias must retain one storage request");
        var read = client.reads.getFirst();
        assertEquals(List.of(key), read.request().getRequests().stream().map(r -> r.getModelId()).toList());
        assertEquals(GetModelEvents.class, read.request().getClass(), "Ordinary reads require no new peer capability");
        assertEquals(1, read.metric().getPayloadCount());
        assertTrue(read.metric().getBytes() > 0);
        assertNoOtherReads(client);
    }

    /**
     * A head-only read asks for zero events (maxSize 0) for every requested model and gets no
     * payload back, so only the head state is fetched.
     */
    private static void assertHeadOnly(ObservedClient client, String key) {
        assertEquals(1, client.reads.size());
        var read = client.reads.getFirst();
        assertEquals(List.of(key), read.request().getRequests().stream().map(r -> r.getModelId()).toList());
        assertEquals(GetModelEvents.class, read.request().getClass(), "Ordinary reads require no new peer capability");
        assertTrue(read.request().getRequests().stream().allMatch(r -> r.getMaxSize() == 0));
        assertEquals(0, read.metric().getPayloadCount());
        assertEquals(0L, read.metric().getBytes());
        assertNoOtherReads(client);
    }

    private static void assertNoOtherReads(ObservedClient client) {
        assertEquals(0, client.graphReads.get(), "Literal Model reads must not load a graph");
        assertEquals(0, client.searchReads.get(), "Alias identity must come from the Model store");
    }

    /**
     * Consumes queued tracker polls until it finds one that waits (positive maxWaitMillis) and
     * already starts at or past the boundary. Such a poll shows the tracker has processed that
     * state and is idle. The 5-second deadline covers the whole loop. For example, with boundary 7
     * and polls (wait 0, last 5), (100, 6), (100, 7), the loop returns on the third poll.
     */
    private static void awaitTrackedThrough(BlockingQueue<TrackModelUpdates> polls, long boundary) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        try {
            while (true) {
                // The remaining time is clamped at zero, so once the deadline has passed the poll
                // only checks what is already queued.
                var request = polls.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (request == null) {
                    throw new AssertionError("Tracker did not process state " + boundary);
                }
                if (request.getMaxWaitMillis() > 0 && request.getLastStateIndex() >= boundary) {
                    return;
                }
            }
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new AssertionError("Interrupted while observing tracker completion", failure);
        }
    }

    /**
     * The listener is registered before clear(), so the completion event cannot be missed. A
     * manual eviction with a null id marks a whole-cache clear. The listener is cancelled even
     * when waiting fails or times out.
     */
    private static void clearCacheAndAwait(Norveto app) {
        var completed = new CompletableFuture<Void>();
        var listener = app.cache().registerEvictionListener(event -> {
            if (event.getId() == null && event.getReason() == CacheEviction.Reason.manual) {
                completed.complete(null);
            }
        });
        try {
            app.cache().clear();
            completed.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new AssertionError("Interrupted while clearing the cache", failure);
        } catch (Exception failure) {
            throw new AssertionError("Cache eviction did not complete", failure);
        } finally {
            listener.cancel();
        }
    }

    /**
     * try-with-resources on the writer closes it even when closing the reader throws.
     */
    private record Session(Norveto reader, Norveto writer, ObservedClient observed) implements AutoCloseable {
        @Override public void close() {
            try (writer) {
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }

    private record Lookup(String id, Item item) {
    }

    /**
     * One storage read: the request sent and the size metric of its result.
     */
    private record Read(GetModelEvents request, GetModelEventsResult.Metric metric) {
    }

    /**
     * Callback run after a proxied storage call returns, with the method name, its arguments and
     * its result.
     */
    @FunctionalInterface
    private interface Observation {
        void accept(String method, Object[] arguments, Object result);
    }

    /**
     * Client whose event store and search clients are recording proxies around the delegate's. All
     * other behaviour comes from SpyingClient, except that decorate leaves components unchanged.
     */
    private static final class ObservedClient extends SpyingClient {
        private final Client delegate;
        private final EventStoreClient events;
        private final SearchClient search;
        /**
         * The collections and counters are written from whichever threads call storage, including
         * the tracker, and read by the test thread.
         */
        final List<Read> reads = new CopyOnWriteArrayList<>();
        final BlockingQueue<TrackModelUpdates> polls = new LinkedBlockingQueue<>();
        final AtomicInteger graphReads = new AtomicInteger();
        final AtomicInteger searchReads = new AtomicInteger();
        /**
         * One-shot action run inside the next getModelEvents call that includes ALIAS.
         * getAndSet(null) runs it at most once and lets the test check that it ran.
         */
        final AtomicReference<Runnable> afterAliasResponse = new AtomicReference<>();

        ObservedClient(Client delegate) {
            super(delegate);
            this.delegate = delegate;
            var storage = delegate.getEventStoreClient();
            events = observe(EventStoreClient.class, storage, (method, arguments, result) -> {
                if (method.equals("getModelEvents")) {
                    var request = (GetModelEvents) arguments[0];
                    reads.add(new Read(request, ((GetModelEventsResult) result).toMetric()));
                    // The action runs after storage has answered but before that answer reaches
                    // the caller.
                    if (request.getRequests().stream().anyMatch(r -> ALIAS.equals(r.getModelId()))) {
                        var action = afterAliasResponse.getAndSet(null);
                        if (action != null) {
                            action.run();
                        }
                    }
                } else if (method.equals("getModelGraph")) {
                    graphReads.incrementAndGet();
                }
            });
            search = observe(SearchClient.class, delegate.getSearchClient(), (method, arguments, result) -> {
                // Calls to close and toString do not count, so only real search use is detected.
                if (!method.equals("close") && !method.equals("toString")) {
                    searchReads.incrementAndGet();
                }
            });
        }

        /**
         * Clears what assertions count. Queued tracker polls remain, so awaitTrackedThrough can
         * still consume them.
         */
        void reset() {
            reads.clear();
            graphReads.set(0);
            searchReads.set(0);
        }

        @Override protected <T> T decorate(T component) {
            return component;
        }

        @Override public EventStoreClient getEventStoreClient() {
            return events;
        }

        @Override public SearchClient getSearchClient() {
            return search;
        }

        /**
         * Another namespace gets its own ObservedClient with separate recordings. Only the
         * delegate's own namespace feeds these counters.
         */
        @Override public Client forNamespace(String namespace) {
            var selected = delegate.forNamespace(namespace);
            return selected == delegate ? this : new ObservedClient(selected);
        }

        /**
         * Builds a dynamic proxy for the interface. Any trackModelUpdates request is queued before
         * the call. Reflection wrapping is removed so the target's own exception propagates. The
         * observation sees only calls that return normally.
         */
        private <T> T observe(Class<T> type, T storage, Observation observation) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getName().equals("trackModelUpdates")) {
                    polls.add((TrackModelUpdates) args[0]);
                }
                Object result;
                try {
                    result = method.invoke(storage, args);
                } catch (InvocationTargetException failure) {
                    throw failure.getCause();
                }
                observation.accept(method.getName(), args, result);
                return result;
            }));
        }
    }

    /**
     * Model with an id and an optional alias, excluded from search. The accessors repeat the
     * annotations so both the components and the methods carry them.
     */
    @Model(name = "AliasCacheItem", searchable = false)
    public record Item(@EntityId String id, @Alias String alias, int value) {
        @EntityId
        public String id() {
            return id;
        }

        @Alias
        public String alias() {
            return alias;
        }
    }

    /**
     * Replaces the whole state without looking at the previous one. A null alias leaves the entity
     * without an alias.
     */
    public record PutItem(String id, String alias, int value) {
        @Apply Item apply(@Nullable Item previous) {
            return new Item(id, alias, value);
        }
    }

    /**
     * Returning null clears the entity's state. This is the soft removal used by DeleteItem.
     */
    public record DeleteItem(String id) {
        @Apply Item apply(Item previous) {
            return null;
        }
    }

    /**
     * A second model type, used to occupy the id ALIAS with a primary entity that is not an Item.
     */
    @Model(name = "AliasCacheOther", searchable = false)
    public record Other(@EntityId String id) {
        @EntityId
        public String id() {
            return id;
        }
    }

    public record PutOther(String id) {
        @Apply Other apply() {
            return new Other(id);
        }
    }

    /**
     * Opts out of caching at the model level, while the app itself still caches.
     */
    @Model(name = "AliasCacheUncached", searchable = false, cached = false)
    public record Uncached(@EntityId String id, @Alias String alias) {
        @EntityId
        public String id() {
            return id;
        }

        @Alias
        public String alias() {
            return alias;
        }
    }

    public record PutUncached(String id, String alias) {
        @Apply Uncached apply() {
            return new Uncached(id, alias);
        }
    }
}
