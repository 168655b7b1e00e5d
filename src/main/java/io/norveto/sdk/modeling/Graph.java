package io.norveto.sdk.modeling;

/**
 * The state of one model, loaded by its entity id; {@code null} while the model is absent.
 */
public class Graph<T> {
    private final ModelRepository repository;
    final Object id;
    private final T value;

    Graph(ModelRepository repository, Object id, T value) {
        this.repository = repository;
        this.id = id;
        this.value = value;
    }

    public T get() {
        return value;
    }

    /**
     * Applies the update to this model, publishes it as an event, and returns the model as it is after.
     */
    public Graph<T> assertAndApply(Object update) {
        return repository.apply(this, update);
    }
}
