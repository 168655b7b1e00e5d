/*
 * A fixture runs given/when/then steps against the registered handlers. Each step sends its message and waits until
 * all handling, also of the messages published in turn, has finished, so the synchronous and the asynchronous fixture
 * give the same results. Expectations look at the messages that handlers published during the last when step.
 */
package io.norveto.sdk.test;

import io.norveto.common.ThrowingFunction;
import io.norveto.common.api.Metadata;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.MessageType;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.configuration.DefaultNorveto;
import io.norveto.sdk.configuration.NorvetoBuilder;
import io.norveto.sdk.tracking.handling.authentication.User;
import io.norveto.sdk.tracking.handling.authentication.UserProvider;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.WebResponse;

import java.io.InputStream;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Tests handlers given/when/then. {@link #create} handles every message in the caller's thread; {@link #createAsync}
 * hands messages for handlers that are not {@code @LocalHandler} to other threads. The registered
 * {@link UserProvider} is wrapped in a {@link TestUserProvider}, so a message sent without a user carries the system
 * user.
 */
public class TestFixture {
    private static final String restoreProtectedDataProperty = "norveto.test.restoreProtectedData";

    private final DefaultNorveto norveto;
    private final List<HttpCookie> cookies = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private final Map<String, String> properties = new HashMap<>();
    private final List<DeserializingMessage> published = new CopyOnWriteArrayList<>();
    private Object result;
    private Throwable exception;

    private TestFixture(NorvetoBuilder builder, boolean async) {
        UserProvider userProvider = builder.userProvider();
        norveto = new DefaultNorveto(userProvider == null ? null : new TestUserProvider(userProvider),
                                     async ? Executors.newCachedThreadPool() : null, this::record);
        TestFixtureLifecycle.register(this);
    }

    public static TestFixture create(Object... handlers) {
        return create(DefaultNorveto.builder(), handlers);
    }

    public static TestFixture createAsync(Object... handlers) {
        return createAsync(DefaultNorveto.builder(), handlers);
    }

    public static TestFixture create(NorvetoBuilder builder, Object... handlers) {
        return new TestFixture(builder, false).registerHandlers(handlers);
    }

    public static TestFixture createAsync(NorvetoBuilder builder, Object... handlers) {
        return new TestFixture(builder, true).registerHandlers(handlers);
    }

    /**
     * Registers the handler and upcaster methods of each object; one already registered is skipped.
     */
    public TestFixture registerHandlers(Object... handlers) {
        norveto.registerHandlers(handlers);
        return this;
    }

    /*
        Settings
     */

    public TestFixture withCookie(String name, String value) {
        return withCookie(new HttpCookie(name, value));
    }

    /**
     * Stores the cookie, in place of a stored one of the same name, domain and path.
     */
    public TestFixture withCookie(HttpCookie cookie) {
        cookies.remove(cookie);
        cookies.add(cookie);
        return this;
    }

    /**
     * Removes the stored cookies of the names, whatever their domain or path, or all stored cookies when no name is
     * given. Cookie headers that were given with {@link #withHeader} or built into a request stay.
     */
    public TestFixture withoutCookies(String... names) {
        cookies.removeIf(cookie -> names.length == 0 || Arrays.asList(names).contains(cookie.getName()));
        return this;
    }

    /**
     * Adds a header to every web request that the fixture sends.
     */
    public TestFixture withHeader(String name, String value) {
        headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        return this;
    }

    public TestFixture withProperty(String name, String value) {
        properties.put(name, value);
        return this;
    }

    /*
        Given
     */

    public TestFixture givenCommands(Object... commands) {
        Arrays.stream(commands).forEach(command -> given(MessageType.COMMAND, null, command, Metadata.empty()));
        return this;
    }

    public TestFixture givenCommandsByUser(User user, Object... commands) {
        Arrays.stream(commands).forEach(command -> given(MessageType.COMMAND, null, command, asUser(user)));
        return this;
    }

    public TestFixture givenCustomByUser(User user, String topic, Object... requests) {
        Arrays.stream(requests).forEach(request -> given(MessageType.CUSTOM, topic, request, asUser(user)));
        return this;
    }

    public TestFixture givenPost(String path, Object payload) {
        return given(MessageType.WEBREQUEST, null, WebRequest.post(path).payload(payload).build(), Metadata.empty());
    }

    public TestFixture givenPostByUser(User user, String path, Object payload) {
        return given(MessageType.WEBREQUEST, null, WebRequest.post(path).payload(payload).build(), asUser(user));
    }

    /*
        When
     */

    /**
     * Sends the command. A String ending in ".json" names a classpath resource that holds a serialized command
     * ("type", "revision", "payload"), which is upcast and deserialized first.
     */
    public TestFixture whenCommand(Object command) {
        if (command instanceof String resource && resource.endsWith(".json")) {
            try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
                if (input == null) {
                    throw new IllegalArgumentException("Resource not found: " + resource);
                }
                command = norveto.getUpcaster().deserialize(norveto.getObjectMapper().readTree(input));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot read command from " + resource, e);
            }
        }
        return when(MessageType.COMMAND, null, command, Metadata.empty());
    }

    public TestFixture whenCommandByUser(User user, Object command) {
        return when(MessageType.COMMAND, null, command, asUser(user));
    }

    /**
     * Sends the command as the user of the id, resolved by the user provider; a {@code null} id sends as no user.
     */
    public TestFixture whenCommandByUser(Object userId, Object command) {
        UserProvider userProvider = norveto.getUserProvider();
        return whenCommandByUser(userId == null || userProvider == null ? null : userProvider.getUserById(userId),
                                 command);
    }

    public TestFixture whenQuery(Object query) {
        return when(MessageType.QUERY, null, query, Metadata.empty());
    }

    public TestFixture whenQueryByUser(User user, Object query) {
        return when(MessageType.QUERY, null, query, asUser(user));
    }

    public TestFixture whenCustomByUser(User user, String topic, Object request) {
        return when(MessageType.CUSTOM, topic, request, asUser(user));
    }

    public TestFixture whenGet(String path) {
        return whenWebRequest(WebRequest.get(path).build());
    }

    public TestFixture whenPost(String path, Object payload) {
        return whenWebRequest(WebRequest.post(path).payload(payload).build());
    }

    public TestFixture whenPostByUser(User user, String path, Object payload) {
        return whenWebRequestByUser(user, WebRequest.post(path).payload(payload).build());
    }

    public TestFixture whenWebRequest(WebRequest request) {
        return when(MessageType.WEBREQUEST, null, request, Metadata.empty());
    }

    public TestFixture whenWebRequestByUser(User user, WebRequest request) {
        return when(MessageType.WEBREQUEST, null, request, asUser(user));
    }

    /**
     * Runs the action with the fixture's {@link Norveto} as the current one; its return value is the result.
     */
    public TestFixture whenApplying(ThrowingFunction<Norveto, ?> action) {
        published.clear();
        Norveto previous = Norveto.instance.get();
        Norveto.instance.set(norveto);
        try {
            result = action.apply(norveto);
            exception = null;
        } catch (Exception e) {
            result = null;
            exception = e;
        } finally {
            Norveto.instance.set(previous);
        }
        awaitHandling();
        return this;
    }

    /*
        Then
     */

    public TestFixture expectResult(Object expected) {
        if (exception != null || !Objects.equals(expected, result)) {
            throw new AssertionError("Expected result %s but got %s".formatted(expected, describeResult()), exception);
        }
        return this;
    }

    public TestFixture expectExceptionalResult(Class<? extends Throwable> type) {
        if (!type.isInstance(exception)) {
            throw new AssertionError("Expected %s but got %s".formatted(type.getName(), describeResult()), exception);
        }
        return this;
    }

    public TestFixture expectSuccessfulResult() {
        if (exception != null) {
            throw new AssertionError("Expected a successful result but got " + describeResult(), exception);
        }
        return this;
    }

    public <T> T getResult(Class<T> type) {
        expectSuccessfulResult();
        return type.cast(result);
    }

    public TestFixture expectEvents(Object... events) {
        return expect(MessageType.EVENT, null, events);
    }

    public TestFixture expectNoEventsLike(Object event) {
        if (payloads(MessageType.EVENT, null).contains(event)) {
            throw new AssertionError("Expected no event like %s but it was published".formatted(event));
        }
        return this;
    }

    public TestFixture expectCommands(Object... commands) {
        return expect(MessageType.COMMAND, null, commands);
    }

    public TestFixture expectNewSchedules(Object... schedules) {
        return expect(MessageType.SCHEDULE, null, schedules);
    }

    public TestFixture expectCustom(String topic, Object... requests) {
        return expect(MessageType.CUSTOM, topic, requests);
    }

    /**
     * Starts a new given/when on this fixture; handlers, cookies, models and stored data stay.
     */
    public TestFixture andThen() {
        published.clear();
        result = null;
        exception = null;
        return this;
    }

    void shutDown() {
        norveto.shutDown();
    }

    private TestFixture given(MessageType type, String topic, Object payload, Metadata metadata) {
        send(type, topic, payload, metadata).join();
        return this;
    }

    private TestFixture when(MessageType type, String topic, Object payload, Metadata metadata) {
        published.clear();
        try {
            result = send(type, topic, payload, metadata).join();
            exception = null;
        } catch (CompletionException e) {
            result = null;
            exception = e.getCause();
        }
        return this;
    }

    /**
     * Sends the message and waits until all its handling has finished. A web request carries the fixture's headers
     * and stored cookies, and the cookies of its response are stored.
     */
    private CompletableFuture<Object> send(MessageType type, String topic, Object payload, Metadata metadata) {
        if (payload instanceof WebRequest request) {
            WebRequest.Builder builder = request.toBuilder();
            headers.forEach((name, values) -> values.forEach(value -> builder.header(name, value)));
            if (!cookies.isEmpty()) {
                builder.header("Cookie", cookies.stream().map(cookie -> cookie.getName() + "=" + cookie.getValue())
                        .collect(Collectors.joining("; ")));
            }
            payload = builder.build();
        }
        CompletableFuture<Object> future = norveto.dispatch(type, topic, payload, metadata);
        awaitHandling();
        return future.thenApply(value -> {
            if (value instanceof WebResponse response) {
                response.getCookies().forEach(this::withCookie);
            }
            return value;
        });
    }

    private void awaitHandling() {
        try {
            norveto.awaitHandling();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private Metadata asUser(User user) {
        UserProvider userProvider = norveto.getUserProvider();
        return userProvider == null ? Metadata.empty() : userProvider.addToMetadata(Metadata.empty(), user);
    }

    private void record(DeserializingMessage message) {
        published.add(message);
        TestFixtureObservationRecorder.record(message);
    }

    private TestFixture expect(MessageType type, String topic, Object... expected) {
        List<Object> payloads = payloads(type, topic);
        for (Object payload : expected) {
            if (!payloads.contains(payload)) {
                throw new AssertionError("Expected %s %s among %s".formatted(type, payload, payloads));
            }
        }
        return this;
    }

    /**
     * The payloads of the type published in the when step, with protected data restored as it is stored now, unless
     * property norveto.test.restoreProtectedData is "false".
     */
    private List<Object> payloads(MessageType type, String topic) {
        boolean restore = !"false".equals(properties.get(restoreProtectedDataProperty));
        return published.stream()
                .filter(message -> message.messageType() == type && Objects.equals(topic, message.topic()))
                .map(message -> restore ? norveto.restore(message.message()) : message.getPayload())
                .toList();
    }

    private String describeResult() {
        return exception == null ? String.valueOf(result) : exception.toString();
    }
}
