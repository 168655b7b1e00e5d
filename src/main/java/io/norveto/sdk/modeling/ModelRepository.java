package io.norveto.sdk.modeling;

import io.norveto.common.reflection.ReflectionUtils;
import io.norveto.sdk.persisting.eventsourcing.Apply;
import io.norveto.sdk.persisting.eventsourcing.InterceptApply;
import io.norveto.sdk.persisting.eventsourcing.InterceptedInput;

import jakarta.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Holds the state of each model by entity id and applies updates to it. An update declares {@link Apply} methods
 * that return the new state, or {@link InterceptApply} methods that return the update to apply in its place. Each
 * applied update is published as an event.
 */
public class ModelRepository {
    private final Map<Object, Object> models = new ConcurrentHashMap<>();
    private final Consumer<Object> eventPublisher;

    public ModelRepository(Consumer<Object> eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Tells whether the payload is an update that can be applied without a handler.
     */
    public static boolean isUpdate(Object payload) {
        return method(payload, Apply.class) != null || method(payload, InterceptApply.class) != null;
    }

    public <T> Graph<T> load(Object id, Class<T> type) {
        return new Graph<>(this, id, type.cast(models.get(id)));
    }

    /**
     * Applies the update to the model whose entity id its property of the same name holds.
     */
    public void apply(Object update) {
        apply(null, update);
    }

    @SuppressWarnings("unchecked")
    <T> Graph<T> apply(Graph<T> graph, Object update) {
        Method intercept = method(update, InterceptApply.class);
        if (intercept != null) {
            if (intercept.getAnnotation(InterceptApply.class).input() == InterceptedInput.PUBLISH) {
                eventPublisher.accept(update);
            }
            Object replacement = invoke(intercept, update);
            if (replacement == null || replacement.getClass() != update.getClass()) {
                return replacement == null ? graph : apply(graph, replacement);
            }
            // A replacement of the update's own class is not intercepted again, which would never end.
            update = replacement;
        }
        Method apply = method(update, Apply.class);
        if (apply == null) {
            throw new IllegalArgumentException("No @Apply or @InterceptApply method on " + update.getClass());
        }
        if (graph == null) {
            graph = (Graph<T>) load(targetId(update, apply.getReturnType()), apply.getReturnType());
        }
        // The state is read and replaced in one step, so updates of one model handled at the same time all count.
        Object applied = update;
        T value = (T) models.compute(graph.id, (id, current) -> {
            Method fitting = applyMethod(applied, current);
            return fitting == null ? null : invoke(
                    fitting, applied, fitting.getParameterCount() == 0 ? new Object[0] : new Object[]{current});
        });
        eventPublisher.accept(update);
        return new Graph<>(this, graph.id, value);
    }

    private static Object targetId(Object update, Class<?> modelType) {
        Field entityId = Arrays.stream(modelType.getDeclaredFields())
                .filter(f -> f.isAnnotationPresent(EntityId.class)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No @EntityId on " + modelType));
        try {
            Field target = update.getClass().getDeclaredField(entityId.getName());
            target.setAccessible(true);
            return target.get(update);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(update.getClass() + " has no property " + entityId.getName(), e);
        }
    }

    /**
     * Returns the {@link Apply} method of the update that fits the current state: for an existing model one that takes
     * it, if there is one; for an absent model one without parameter or with a {@code @Nullable} one, else none.
     */
    private static Method applyMethod(Object update, Object current) {
        return ReflectionUtils.getAllMethods(update.getClass()).stream()
                .filter(m -> m.isAnnotationPresent(Apply.class))
                .filter(m -> current != null || m.getParameterCount() == 0
                             || m.getParameters()[0].isAnnotationPresent(Nullable.class))
                .max(Comparator.comparingInt(m -> current == null ? 0 : m.getParameterCount())).orElse(null);
    }

    private static Method method(Object target, Class<? extends Annotation> annotation) {
        return ReflectionUtils.getAllMethods(target.getClass()).stream()
                .filter(m -> m.isAnnotationPresent(annotation)).findFirst().orElse(null);
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return ReflectionUtils.invoke(method, target, args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
