/*
 * Checks that a published-event model migration keeps search documents and graph projections
 * current while raw events keep arriving in the event log. The test resumes the migration after a
 * tracker reset without republishing anything, then checks that native applies continue from the
 * migrated state. Implementations supply the clients for a fresh namespace. The first client
 * stores data, receives the appended events and hosts each migration run. The second backs a
 * reader Norveto that only queries models. Both are wrapped in BorrowedClient, so closing a
 * migration or the reader leaves the shared clients running until the finally block shuts each
 * distinct client down once.
 */
package io.norveto.sdk.test.contracts;

import io.norveto.common.Guarantee;
import io.norveto.common.MessageType;
import io.norveto.common.Registration;
import io.norveto.common.api.Metadata;
import io.norveto.common.api.SerializedMessage;
import io.norveto.common.api.search.GetDocument;
import io.norveto.common.api.search.GetModelMigrations;
import io.norveto.common.api.search.SerializedDocument;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.Message;
import io.norveto.sdk.common.serialization.jackson.JacksonSerializer;
import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.PublishedEventModelMigration;
import io.norveto.sdk.configuration.client.Client;
import io.norveto.sdk.configuration.client.ClientDispatchMonitor;
import io.norveto.sdk.modeling.AutomaticModelHandling;
import io.norveto.sdk.modeling.EntityId;
import io.norveto.sdk.modeling.Graph;
import io.norveto.sdk.modeling.GraphProjection;
import io.norveto.sdk.modeling.GraphProjectionMode;
import io.norveto.sdk.modeling.Model;
import io.norveto.sdk.modeling.ModelPersistence;
import io.norveto.sdk.modeling.Parent;
import io.norveto.sdk.modeling.SearchSettings;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.persisting.eventsourcing.client.EventStoreClient;
import io.norveto.sdk.persisting.keyvalue.client.KeyValueClient;
import io.norveto.sdk.persisting.search.client.SearchClient;
import io.norveto.sdk.publishing.client.GatewayClient;
import io.norveto.sdk.scheduling.client.SchedulingClient;
import io.norveto.sdk.tracking.client.TrackingClient;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
public abstract class PublishedEventModelMigrationContract {
    /**
     * Must return at least two clients for the given namespace: index 0 is used for storage and
     * migration, index 1 for the reader. Both may be the same instance, because shutdown goes over
     * distinct clients only.
     */
    protected abstract Client[] clients(String namespace);

    @Test
    void maintainsLatestSearchAndGraphsWhileLegacyWritesContinue() throws Exception {
        // A random namespace keeps each run's events, documents and tracker positions apart from
        // other runs.
        var clients = clients("live-migration-" + UUID.randomUUID());
        Client storage = clients[0];
        JacksonSerializer serializer = new JacksonSerializer();
        try (var reader = DefaultNorveto.builder().disableKeepalive().disableShutdownHook()
                .configureAutomaticModelHandling(AutomaticModelHandling.DISABLED)
                .build(new BorrowedClient(clients[1]))) {
            // This document sits in its own legacy-roots collection, apart from the model
            // collections, and is compared at the end to show the migration left it untouched.
            SerializedDocument legacy = serializer.toDocument(
                    new Root("root", "legacy"), "root", "legacy-roots", null, null, Metadata.empty());
            storage.getSearchClient().index(List.of(legacy), Guarantee.STORED, false).join();
            reader.registerHandlers(Root.class, Child.class);
            long lastEvent;
            long childRevision;
            try (var migration = migration(storage)) {
                // Replay runs while the events below are appended directly to the log, so it must
                // pick up writes that arrive after it has started.
                var replay = migration.replay();
                lastEvent = append(storage, serializer, new SetRoot("root", "first"));
                lastEvent = append(storage, serializer, new SetChild("child", "root", "first"));
                awaitBoundary(storage, migration.name(), lastEvent);
                assertCurrent(reader, "first", "first");
                // Once the boundary is reached, the search store must report no model migrations
                // in a listing of up to 10.
                Assertions.assertTrue(storage.getSearchClient().getModelMigrations(new GetModelMigrations(10))
                        .getMigrations().isEmpty());
                // The child's sequence number is captured here so the second run can show that
                // replaying the same events did not advance the child again.
                childRevision = reader.modelRepository().loadCurrentState("child", Child.class).head()
                        .getSequenceNumber();
                replay.cancel();
            }

            // Moving the tracker named live-model-migration back to index 0 makes the next
            // migration run replay every event from the start.
            storage.getTrackingClient(MessageType.EVENT).resetPosition("live-model-migration", 0L).join();
            try (var migration = migration(storage)) {
                var replay = migration.replay();
                awaitBoundary(storage, migration.name(), lastEvent);
                assertCurrent(reader, "first", "first");
                Assertions.assertEquals(childRevision, reader.modelRepository()
                        .loadCurrentState("child", Child.class).head().getSequenceNumber());
                // From here on the second run handles live writes: each append is awaited and then
                // checked in both search and graphs.
                lastEvent = append(storage, serializer, new SetChild("child", "root", "second"));
                awaitBoundary(storage, migration.name(), lastEvent);
                assertCurrent(reader, "first", "second");
                lastEvent = append(storage, serializer, new SetRoot("root", "second"));
                awaitBoundary(storage, migration.name(), lastEvent);
                assertCurrent(reader, "second", "second");
                // A null name makes SetChild's apply return null, so the child is expected to be
                // deleted and missing from search and from the root's graph.
                lastEvent = append(storage, serializer, new SetChild("child", "root", null));
                awaitBoundary(storage, migration.name(), lastEvent);
                assertCurrent(reader, "second", null);
                Assertions.assertTrue(
                        reader.modelRepository().loadCurrentState("child", Child.class).head().isDeleted());
                // Five events were appended in total (two SetRoot, three SetChild), so any extra
                // entry would mean replay wrote to the log.
                Assertions.assertEquals(5, storage.getTrackingClient(MessageType.EVENT).readFromIndex(0L, 100).size(),
                        "Replay must never republish the five original events");
                Assertions.assertEquals(legacy.deserializeDocument(), ((SerializedDocument) storage.getSearchClient()
                        .fetch(new GetDocument("root", "legacy-roots")).orElseThrow()).deserializeDocument());
                replay.cancel();
            }

            // After both migration runs are closed, an ordinary apply through the reader must
            // build on the migrated root, and the deleted child must stay absent.
            reader.apply(norveto -> { Norveto.assertAndApply(new SetRoot("root", "native")); return null; });
            assertCurrent(reader, "native", null);
        } finally {
            Arrays.stream(clients).distinct().forEach(Client::shutDown);
        }
    }

    /**
     * Every run uses the same name, which is also the tracker name that awaitBoundary polls and
     * that the test resets.
     */
    private static PublishedEventModelMigration migration(Client client) {
        return PublishedEventModelMigration.builder().name("live-model-migration")
                .client(new BorrowedClient(client)).modelTypes(Root.class, Child.class).build();
    }

    /**
     * Appends with the STORED guarantee and waits for it, then returns the index of the last entry
     * among the first 100 read from index 0. With at most five events in this test, that is the
     * index of the event just appended.
     */
    private static long append(Client client, JacksonSerializer serializer, Object event) {
        client.getGatewayClient(MessageType.EVENT).append(Guarantee.STORED,
                new Message(event).serialize(serializer)).join();
        return client.getTrackingClient(MessageType.EVENT).readFromIndex(0L, 100).getLast().getIndex();
    }

    @SuppressWarnings("BusyWait")
    private static void awaitBoundary(Client client, String name, long boundary) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (client.getTrackingClient(MessageType.EVENT).getPosition(name)
                .lowestIndexForSegment(0, 128).orElse(-1L) < boundary) {
            Assertions.assertTrue(System.nanoTime() < deadline, "Replay must durably reach its source boundary");
            Thread.sleep(10);
        }
    }

    /**
     * Runs inside reader.apply so the static Norveto calls go through the reader. A null
     * childName means the child is expected to be deleted: it must be absent from search and from
     * the root's children, and loadCurrentGraph must yield null.
     */
    private static void assertCurrent(Norveto reader, String rootName, String childName) {
        reader.apply(norveto -> {
            Assertions.assertEquals(List.of(new Root("root", rootName)), Norveto.search(Root.class).fetchAll());
            List<Child> children = Norveto.search(Child.class).fetchAll();
            Assertions.assertEquals(childName == null ? List.of() : List.of(new Child("child", "root", childName)),
                    children);
            List<Graph<Root>> graphs = Norveto.searchGraph(Root.class).fetchAll();
            // Exactly one root graph must exist, so a stale or duplicated projection fails here.
            Assertions.assertEquals(1, graphs.size());
            Assertions.assertEquals(new Root("root", rootName), graphs.getFirst().get());
            // The children path must match the pathInParent declared on Child's parent reference.
            Assertions.assertEquals(childName == null ? List.of() : List.of(new Child("child", "root", childName)),
                    graphs.getFirst().children("children", Child.class).stream().map(Graph::get).toList());
            Assertions.assertEquals(childName == null ? null : new Child("child", "root", childName),
                    Norveto.loadCurrentGraph("child", Child.class).get());
            return null;
        });
    }

    /**
     * Delegates everything to a shared client but ignores shutdown, so the owning test controls the lifecycle.
     */
    private record BorrowedClient(Client delegate) implements Client {
        /**
         * Deliberately empty: the test's finally block owns shutdown of the wrapped client.
         */
        @Override public void shutDown() { }

        @Override
        public String name() {
            return delegate.name();
        }

        @Override
        public String id() {
            return delegate.id();
        }

        @Override
        public String applicationId() {
            return delegate.applicationId();
        }

        @Override
        public String namespace() {
            return delegate.namespace();
        }

        @Override
        public CompletableFuture<List<String>> getNamespaces() {
            return delegate.getNamespaces();
        }

        @Override
        public GatewayClient getGatewayClient(MessageType messageType) {
            return delegate.getGatewayClient(messageType);
        }

        @Override
        public GatewayClient getGatewayClient(MessageType messageType, String topic) {
            return delegate.getGatewayClient(messageType, topic);
        }

        @Override
        public Registration monitorDispatch(ClientDispatchMonitor monitor, MessageType... messageTypes) {
            return delegate.monitorDispatch(monitor, messageTypes);
        }

        @Override
        public TrackingClient getTrackingClient(MessageType messageType) {
            return delegate.getTrackingClient(messageType);
        }

        @Override
        public TrackingClient getTrackingClient(MessageType messageType, String topic) {
            return delegate.getTrackingClient(messageType, topic);
        }

        @Override
        public EventStoreClient getEventStoreClient() {
            return delegate.getEventStoreClient();
        }

        @Override
        public SchedulingClient getSchedulingClient() {
            return delegate.getSchedulingClient();
        }

        @Override
        public KeyValueClient getKeyValueClient() {
            return delegate.getKeyValueClient();
        }

        @Override
        public SearchClient getSearchClient() {
            return delegate.getSearchClient();
        }

        @Override
        public void prepareShutdown() {
            delegate.prepareShutdown();
        }

        @Override
        public Registration beforeShutdown(Runnable task) {
            return delegate.beforeShutdown(task);
        }

        @Override
        public Client unwrap() {
            return delegate.unwrap();
        }

        @Override
        public Client forApplicationNamespace() {
            return delegate.forApplicationNamespace();
        }

        @Override
        @Deprecated
        public Client forDefaultNamespace() {
            return delegate.forDefaultNamespace();
        }

        @Override
        public Client forNamespace(String namespace) {
            return delegate.forNamespace(namespace);
        }
    }

    /**
     * The root is stored as a document, searchable in migration-roots, and projected as a graph
     * into migration-root-graphs in AWAIT mode.
     */
    @Model(name = "LiveMigrationRoot", persistence = ModelPersistence.DOCUMENT, searchable = true,
            searchSettings = @SearchSettings(collection = "migration-roots"),
            graphProjection = @GraphProjection(mode = GraphProjectionMode.AWAIT, collection = "migration-root-graphs"))
    public record Root(@EntityId String id, String name) {
        @EntityId
        public String id() {
            return id;
        }
    }

    /**
     * The child is searchable in migration-children and links to its root through rootId,
     * appearing in the root's graph under the children path.
     */
    @Model(name = "LiveMigrationChild", persistence = ModelPersistence.DOCUMENT, searchable = true,
            searchSettings = @SearchSettings(collection = "migration-children"))
    public record Child(@EntityId String id, @Parent(value = Root.class, pathInParent = "children")
    String rootId, String name) {
        @EntityId
        public String id() {
            return id;
        }
        @Parent(value = Root.class, pathInParent = "children")
        public String rootId() {
            return rootId;
        }
    }

    public record SetRoot(String id, String name) {
        @Apply
        Root apply(@Nullable Root previous) {
            return new Root(id, name);
        }
    }

    public record SetChild(String id, String rootId, String name) {
        @Apply
        Child apply(@Nullable Child previous) {
            // Returning null when the name is null is how this event deletes the child.
            return name == null ? null : new Child(id, rootId, name);
        }
    }
}
