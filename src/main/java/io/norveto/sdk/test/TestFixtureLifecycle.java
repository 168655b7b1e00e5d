/*
 * Scopes follow the JUnit execution: a scope opens when a test or container starts and finishes when it ends. A
 * fixture belongs to the innermost scope open when it is created, so finishing a test's scope shuts down the
 * fixtures that the test created.
 */
package io.norveto.sdk.test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks the active {@link TestFixture}s by scope and shuts them down when their scope finishes.
 */
public class TestFixtureLifecycle {
    private record Scope(String id, boolean test, List<TestFixture> fixtures) {
    }

    private static final Deque<Scope> scopes = new ArrayDeque<>();
    private static final Set<TestFixture> activeFixtures = new LinkedHashSet<>();

    /**
     * Opens a scope; {@code test} tells whether it belongs to a single test rather than to a container.
     */
    public static synchronized void startScope(String id, boolean test) {
        scopes.push(new Scope(id, test, new ArrayList<>()));
    }

    /**
     * Finishes the innermost open scope of the id and shuts down its fixtures; an id without an open scope is
     * ignored.
     */
    public static synchronized void finishScope(String id) {
        scopes.stream().filter(scope -> scope.id().equals(id)).findFirst().ifPresent(scope -> {
            scopes.remove(scope);
            scope.fixtures().forEach(TestFixtureLifecycle::shutDown);
        });
    }

    public static synchronized void shutDownAllActiveFixtures() {
        List.copyOf(activeFixtures).forEach(TestFixtureLifecycle::shutDown);
    }

    static synchronized void register(TestFixture fixture) {
        activeFixtures.add(fixture);
        if (!scopes.isEmpty()) {
            scopes.peek().fixtures().add(fixture);
        }
    }

    private static void shutDown(TestFixture fixture) {
        activeFixtures.remove(fixture);
        fixture.shutDown();
    }
}
