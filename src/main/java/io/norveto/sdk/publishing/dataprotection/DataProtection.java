package io.norveto.sdk.publishing.dataprotection;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.norveto.sdk.common.Message;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the {@link ProtectData} values of payloads apart in a key-value store. The stored form of a message has those
 * values {@code null} and names their keys in its metadata, so they can be restored or dropped.
 */
public class DataProtection {
    private static final String metadataKey = "$protectedData";

    private final ObjectMapper objectMapper;
    private final Map<String, JsonNode> store = new ConcurrentHashMap<>();

    public DataProtection(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Returns the stored form of the message, after putting its protected values into the store.
     */
    public Message protect(Message message) {
        Object payload = message.payload();
        Map<String, String> keys = new LinkedHashMap<>();
        ObjectNode tree = null;
        for (Field field : payload.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(ProtectData.class)) {
                tree = tree == null ? objectMapper.valueToTree(payload) : tree;
                JsonNode value = tree.path(field.getName());
                if (!value.isMissingNode() && !value.isNull()) {
                    String key = UUID.randomUUID().toString();
                    store.put(key, value);
                    keys.put(field.getName(), key);
                    tree.putNull(field.getName());
                }
            }
        }
        return keys.isEmpty() ? message : new Message(objectMapper.convertValue(tree, payload.getClass()),
                                                      message.metadata().with(metadataKey, keys));
    }

    /**
     * Returns the payload of a stored message with its protected values as the store holds them now; a dropped value
     * comes back as {@code null}.
     */
    public Object restore(Message message) {
        Map<String, String> keys = keys(message);
        if (keys.isEmpty()) {
            return message.payload();
        }
        ObjectNode tree = objectMapper.valueToTree(message.payload());
        keys.forEach((name, key) -> tree.set(name, store.getOrDefault(key, NullNode.getInstance())));
        return objectMapper.convertValue(tree, message.payload().getClass());
    }

    /**
     * Deletes the protected values of a stored message.
     */
    public void drop(Message message) {
        keys(message).values().forEach(store::remove);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> keys(Message message) {
        Object keys = message.metadata().get(metadataKey);
        return keys == null ? Map.of() : (Map<String, String>) keys;
    }
}
