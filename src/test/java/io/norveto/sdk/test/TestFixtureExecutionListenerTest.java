/*
 * Runs a sample test class through a JUnit launcher of its own, which loads TestFixtureExecutionListener through
 * META-INF/services; the sample also names it with @ExtendWith, so each test's scope is finished twice. The sample
 * is nested, so surefire does not run it by itself.
 */
package io.norveto.sdk.test;

import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.MessageType;
import io.norveto.sdk.tracking.handling.HandleCommand;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder.request;

class TestFixtureExecutionListenerTest {
    private static final List<Thread> handlerThreads = new CopyOnWriteArrayList<>();
    private static final List<TestFixtureObservation> observations = new CopyOnWriteArrayList<>();

    @Test
    void fixturesAreShutDownWhenTheirTestFinishes() throws InterruptedException {
        run();
        // The async fixture's handler thread would idle on in its pool; it ends only if the fixture was shut down.
        Thread handlerThread = handlerThreads.getFirst();
        handlerThread.join(5000);
        Assertions.assertFalse(handlerThread.isAlive());
    }

    @Test
    void observationsNameTheTestThatRecordedThem() {
        TestFixtureObservationRecorder.addSink(observations::add);
        run();
        Assertions.assertEquals(List.of(new TestFixtureObservation(
                Sample.class.getName() + "#handles", MessageType.EVENT, new Pinged())), observations);
    }

    private static void run() {
        var summary = new SummaryGeneratingListener();
        LauncherFactory.create().execute(request().selectors(selectClass(Sample.class)).build(), summary);
        Assertions.assertEquals(1, summary.getSummary().getTestsSucceededCount());
    }

    record Ping() {
    }

    record Pinged() {
    }

    static class PingHandler {
        @HandleCommand
        void handle(Ping command) {
            handlerThreads.add(Thread.currentThread());
            Norveto.publishEvent(new Pinged());
        }
    }

    @ExtendWith(TestFixtureExecutionListener.class)
    static class Sample {
        @Test
        void handles() {
            TestFixture.createAsync(new PingHandler()).whenCommand(new Ping()).expectEvents(new Pinged());
        }
    }
}
