package io.norveto.common.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of a message: entries by key. A value may be {@code null}, which differs from a missing key.
 */
public record Metadata(Map<String, Object> entries) {

    public static Metadata empty() {
        return new Metadata(Map.of());
    }

    /**
     * Returns a copy of this metadata with the entry added or replaced.
     */
    public Metadata with(String key, Object value) {
        Map<String, Object> copy = new HashMap<>(entries);
        copy.put(key, value);
        return new Metadata(Collections.unmodifiableMap(copy));
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public Object get(String key) {
        return entries.get(key);
    }
}
