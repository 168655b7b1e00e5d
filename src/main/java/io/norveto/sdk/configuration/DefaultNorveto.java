package io.norveto.sdk.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.jooby.Router;
import io.norveto.common.api.Metadata;
import io.norveto.common.reflection.ReflectionUtils;
import io.norveto.sdk.Norveto;
import io.norveto.sdk.common.Message;
import io.norveto.sdk.common.MessageType;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.common.serialization.casting.Upcast;
import io.norveto.sdk.common.serialization.casting.Upcaster;
import io.norveto.sdk.modeling.Graph;
import io.norveto.sdk.modeling.ModelRepository;
import io.norveto.sdk.publishing.dataprotection.DataProtection;
import io.norveto.sdk.publishing.dataprotection.DropProtectedData;
import io.norveto.sdk.tracking.handling.HandleCommand;
import io.norveto.sdk.tracking.handling.HandleCustom;
import io.norveto.sdk.tracking.handling.HandleEvent;
import io.norveto.sdk.tracking.handling.HandleQuery;
import io.norveto.sdk.tracking.handling.LocalHandler;
import io.norveto.sdk.tracking.handling.authentication.RequiresUser;
import io.norveto.sdk.tracking.handling.authentication.UnauthenticatedException;
import io.norveto.sdk.tracking.handling.authentication.UserProvider;
import io.norveto.sdk.web.HandleGet;
import io.norveto.sdk.web.HandlePost;
import io.norveto.sdk.web.WebRequest;
import io.norveto.sdk.web.internal.WebUtilsInternal;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A {@link Norveto} that hands each message to the registered handlers whose methods match it, and a web request to
 * the one of the most specific route. With an executor, handlers that are not {@link LocalHandler} run on the
 * executor's threads; otherwise every handler runs in the sender's thread. A command that no handler takes but whose
 * payload is a model update is applied automatically.
 */
public class DefaultNorveto implements Norveto {
    private static final Set<Class<? extends Annotation>> handlerAnnotations = Set.of(
            HandleCommand.class, HandleQuery.class, HandleEvent.class, HandleCustom.class, HandleGet.class,
            HandlePost.class);

    private record HandlerMethod(Object target, Method method) {
    }

    private final UserProvider userProvider;
    private final ExecutorService executor;
    private final Consumer<DeserializingMessage> publicationListener;
    private final ObjectMapper objectMapper = JsonMapper.builder().addModule(new JavaTimeModule())
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();
    private final Router router = WebUtilsInternal.router();
    private final Clock clock = Clock.systemUTC();
    private final List<Object> handlers = new CopyOnWriteArrayList<>();
    private final List<HandlerMethod> handlerMethods = new CopyOnWriteArrayList<>();
    private final Upcaster upcaster = new Upcaster(objectMapper);
    private final DataProtection dataProtection = new DataProtection(objectMapper);
    private final ModelRepository models = new ModelRepository(update -> publish(MessageType.EVENT, null, update));
    private final AtomicInteger pending = new AtomicInteger();

    /**
     * @param userProvider        resolves users; {@code null} for messages without users
     * @param executor            runs handlers that are not local; {@code null} to handle in the sender's thread
     * @param publicationListener receives the stored form of each message that {@link #publish} publishes
     */
    public DefaultNorveto(UserProvider userProvider, ExecutorService executor,
                          Consumer<DeserializingMessage> publicationListener) {
        this.userProvider = userProvider;
        this.executor = executor;
        this.publicationListener = publicationListener;
    }

    public static NorvetoBuilder builder() {
        return new NorvetoBuilder(null);
    }

    /**
     * Tells whether the object has handler or {@link Upcast} methods.
     */
    public static boolean isHandler(Object object) {
        return ReflectionUtils.getAllMethods(object.getClass()).stream()
                .anyMatch(m -> m.isAnnotationPresent(Upcast.class) || isHandlerMethod(m));
    }

    private static boolean isHandlerMethod(Method method) {
        return handlerAnnotations.stream().anyMatch(method::isAnnotationPresent);
    }

    /**
     * Registers the handler and {@link Upcast} methods of each object; an object that is already registered is
     * skipped, so it never handles or casts twice.
     */
    public void registerHandlers(Object... targets) {
        for (Object target : targets) {
            if (handlers.stream().noneMatch(h -> h == target)) {
                handlers.add(target);
                ReflectionUtils.getAllMethods(target.getClass()).stream()
                        .filter(DefaultNorveto::isHandlerMethod)
                        .forEach(m -> handlerMethods.add(new HandlerMethod(target, m)));
                upcaster.register(target);
            }
        }
    }

    public UserProvider getUserProvider() {
        return userProvider;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public Upcaster getUpcaster() {
        return upcaster;
    }

    /**
     * Returns the payload of a stored message with its protected data as it is stored now.
     */
    public Object restore(Message message) {
        return dataProtection.restore(message);
    }

    @Override
    public CompletableFuture<Object> publish(MessageType type, String topic, Object payload) {
        DeserializingMessage message = store(type, topic, payload, Metadata.empty());
        publicationListener.accept(message);
        return dispatch(message);
    }

    /**
     * Hands the message to its handlers without telling the publication listener, as a test fixture sends it. The
     * metadata may hold the user; otherwise the active user is added.
     */
    public CompletableFuture<Object> dispatch(MessageType type, String topic, Object payload, Metadata metadata) {
        return dispatch(store(type, topic, payload, metadata));
    }

    @Override
    public <T> Graph<T> load(Object id, Class<T> type) {
        return models.load(id, type);
    }

    @Override
    public Clock clock() {
        return clock;
    }

    /**
     * Waits until every handler that runs on the executor has finished, including those of the messages they
     * published in turn.
     */
    public synchronized void awaitHandling() throws InterruptedException {
        while (pending.get() > 0) {
            wait();
        }
    }

    /**
     * Stops the executor's threads.
     */
    public void shutDown() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    private DeserializingMessage store(MessageType type, String topic, Object payload, Metadata metadata) {
        if (userProvider != null && !userProvider.containsUser(metadata)) {
            metadata = userProvider.addToMetadata(metadata, userProvider.getActiveUser());
        }
        return new DeserializingMessage(dataProtection.protect(new Message(payload, metadata)), type, topic,
                                        userProvider == null ? null : userProvider.fromMetadata(metadata));
    }

    private CompletableFuture<Object> dispatch(DeserializingMessage stored) {
        Message restored = new Message(dataProtection.restore(stored.message()), stored.getMetadata());
        DeserializingMessage message = new DeserializingMessage(
                restored, stored.messageType(), stored.topic(), stored.user());
        List<CompletableFuture<Object>> results = new ArrayList<>();
        List<HandlerMethod> matching = handlerMethods.stream().filter(h -> handles(h.method(), message)).toList();
        if (message.messageType() == MessageType.WEBREQUEST) {
            // A web request goes to one handler only: the one of the most specific matching route.
            matching = matching.stream().min(Comparator.comparingLong(h -> wildcards(h.method()))).stream().toList();
        }
        for (HandlerMethod handler : matching) {
            boolean local = handler.target().getClass().isAnnotationPresent(LocalHandler.class);
            results.add(handle(local, message, () -> {
                Object result = ReflectionUtils.invoke(
                        handler.method(), handler.target(), arguments(handler.method(), message));
                if (handler.method().isAnnotationPresent(DropProtectedData.class)) {
                    dataProtection.drop(message.message());
                }
                return result;
            }));
        }
        if (results.isEmpty() && message.messageType() == MessageType.COMMAND
            && ModelRepository.isUpdate(message.getPayload())) {
            results.add(handle(false, message, () -> {
                models.apply(message.getPayload());
                return null;
            }));
        }
        if (!results.isEmpty()) {
            return results.getFirst();
        }
        return switch (message.messageType()) {
            case EVENT, SCHEDULE -> CompletableFuture.completedFuture(null);
            default -> CompletableFuture.failedFuture(new IllegalStateException(
                    "No handler for %s %s".formatted(message.messageType(), describe(message.getPayload()))));
        };
    }

    /**
     * Runs the task with the message and this instance as the current ones, at once or on the executor.
     */
    private CompletableFuture<Object> handle(boolean local, DeserializingMessage message, Callable<Object> task) {
        CompletableFuture<Object> result = new CompletableFuture<>();
        Runnable run = () -> {
            Norveto previous = Norveto.instance.get();
            Norveto.instance.set(this);
            try {
                if (message.user() == null
                    && message.getPayload().getClass().isAnnotationPresent(RequiresUser.class)) {
                    throw new UnauthenticatedException(describe(message.getPayload()) + " requires a user");
                }
                result.complete(message.run(task));
            } catch (Throwable e) {
                result.completeExceptionally(e);
            } finally {
                Norveto.instance.set(previous);
            }
        };
        if (local || executor == null) {
            run.run();
        } else {
            pending.incrementAndGet();
            try {
                executor.execute(() -> {
                    try {
                        run.run();
                    } finally {
                        if (pending.decrementAndGet() == 0) {
                            synchronized (this) {
                                notifyAll();
                            }
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // After shutDown nothing runs the task, so it must not count as pending.
                pending.decrementAndGet();
                throw e;
            }
        }
        return result;
    }

    private boolean handles(Method method, DeserializingMessage message) {
        Object payload = message.getPayload();
        boolean takesPayload = method.getParameterCount() > 0 && method.getParameterTypes()[0].isInstance(payload);
        return switch (message.messageType()) {
            case COMMAND -> takesPayload && method.isAnnotationPresent(HandleCommand.class);
            case QUERY -> takesPayload && method.isAnnotationPresent(HandleQuery.class);
            case EVENT -> takesPayload && method.isAnnotationPresent(HandleEvent.class);
            case CUSTOM -> takesPayload && method.isAnnotationPresent(HandleCustom.class)
                           && method.getAnnotation(HandleCustom.class).value().equals(message.topic());
            case WEBREQUEST -> payload instanceof WebRequest request && switch (request.getMethod()) {
                case "GET" -> method.isAnnotationPresent(HandleGet.class)
                              && router.match(method.getAnnotation(HandleGet.class).value(), request.getPath());
                case "POST" -> method.isAnnotationPresent(HandlePost.class)
                               && router.match(method.getAnnotation(HandlePost.class).value(), request.getPath());
                default -> false;
            };
            case SCHEDULE -> false;
        };
    }

    /**
     * Counts the variables and wildcards of a web handler's route; the fewer, the more specific the route.
     */
    private static long wildcards(Method method) {
        HandleGet get = method.getAnnotation(HandleGet.class);
        String route = get != null ? get.value() : method.getAnnotation(HandlePost.class).value();
        return route.chars().filter(c -> c == '{' || c == '*').count();
    }

    /**
     * A parameter gets the payload, or for a web request the request itself or its body as the parameter's type.
     */
    private Object[] arguments(Method method, DeserializingMessage message) {
        Object payload = message.getPayload();
        return Arrays.stream(method.getParameterTypes())
                .map(type -> type.isInstance(payload) ? payload : payload instanceof WebRequest request
                        ? objectMapper.convertValue(request.getPayload(), type) : null)
                .toArray();
    }

    private static String describe(Object payload) {
        return payload instanceof WebRequest request
                ? request.getMethod() + " " + request.getPath() : payload.getClass().getSimpleName();
    }
}
