/*
 * Ties the JUnit lifecycle to TestFixtureLifecycle scopes and to TestFixtureObservationRecorder.
 * As a launcher listener, it opens a scope keyed by the unique id whenever a test or a container
 * starts, and it closes that scope when execution finishes. After the whole plan, it shuts down
 * every active fixture. As a Jupiter extension, it also closes the extension context's scope after
 * each test method and after each class. Only tests, never containers, produce recorder events,
 * and start and finish use the same selector string.
 */
package io.norveto.sdk.test;

import java.util.Optional;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;

/**
 * JUnit extension and execution listener that coordinates {@link TestFixture} lifecycle scopes and records the start
 * and end of each test for fixture observation.
 */
public class TestFixtureExecutionListener implements TestExecutionListener, AfterEachCallback, AfterAllCallback {

    /**
     * Finishes the scope of the extension context after each test method.
     */
    @Override
    public void afterEach(ExtensionContext context) {
        TestFixtureLifecycle.finishScope(context.getUniqueId());
    }

    /**
     * Finishes the scope of the class extension context after all tests of the class.
     */
    @Override
    public void afterAll(ExtensionContext context) {
        TestFixtureLifecycle.finishScope(context.getUniqueId());
    }

    /**
     * Starts a scope for the started execution and, for tests, records the start of the test.
     */
    @Override
    public void executionStarted(TestIdentifier testIdentifier) {
        // The flag passed along tells TestFixtureLifecycle whether the scope belongs to a single
        // test rather than to a container.
        TestFixtureLifecycle.startScope(testIdentifier.getUniqueId(), testIdentifier.isTest());
        if (testIdentifier.isTest()) {
            TestFixtureObservationRecorder.testStarted(testSelector(testIdentifier));
        }
    }

    /**
     * Finishes the scope of the finished execution and, for tests, records the end of the test even if finishing the
     * scope fails.
     */
    @Override
    public void executionFinished(TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
        try {
            // The try/finally ensures every testStarted gets a matching testFinished even when
            // finishing the scope throws; the exception still propagates afterwards.
            TestFixtureLifecycle.finishScope(testIdentifier.getUniqueId());
        } finally {
            if (testIdentifier.isTest()) {
                TestFixtureObservationRecorder.testFinished(testSelector(testIdentifier));
            }
        }
    }

    /**
     * Shuts down all active fixtures after the complete test plan has finished.
     */
    @Override
    public void testPlanExecutionFinished(TestPlan testPlan) {
        TestFixtureLifecycle.shutDownAllActiveFixtures();
    }

    /**
     * Prefers "Class#method" from a method source (e.g. "com.acme.FooTest#bar"), falls back to the
     * class name for a class source, and otherwise uses the unique id, so it always returns a
     * value.
     */
    private static String testSelector(TestIdentifier testIdentifier) {
        Optional<String> methodSelector = testIdentifier.getSource()
                .filter(MethodSource.class::isInstance)
                .map(MethodSource.class::cast)
                .map(source -> source.getClassName() + "#" + source.getMethodName());
        if (methodSelector.isPresent()) {
            return methodSelector.get();
        }
        return testIdentifier.getSource()
                .filter(ClassSource.class::isInstance)
                .map(ClassSource.class::cast)
                .map(ClassSource::getClassName)
                .orElseGet(testIdentifier::getUniqueId);
    }
}
