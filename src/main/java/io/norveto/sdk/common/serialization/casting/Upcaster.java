package io.norveto.sdk.common.serialization.casting;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.norveto.common.reflection.ReflectionUtils;
import io.norveto.common.serialization.Revision;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the {@link Upcast} methods of registered objects and deserializes stored payloads after casting them, one
 * revision at a time, to the {@link Revision} of their class.
 */
public class Upcaster {
    private record Caster(Upcast upcast, Object target, Method method) {
    }

    private final ObjectMapper objectMapper;
    private final List<Caster> casters = new CopyOnWriteArrayList<>();

    public Upcaster(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Registers the {@link Upcast} methods of the object.
     */
    public void register(Object target) {
        for (Method method : ReflectionUtils.getAllMethods(target.getClass())) {
            Upcast upcast = method.getAnnotation(Upcast.class);
            if (upcast != null) {
                casters.add(new Caster(upcast, target, method));
            }
        }
    }

    /**
     * Deserializes a stored payload, a JSON object with the payload's binary class name as "type", its "revision" and
     * the "payload" itself.
     */
    public Object deserialize(JsonNode serialized) throws Exception {
        String type = serialized.path("type").asText();
        Class<?> payloadType = ReflectionUtils.classForName(type);
        Revision revision = payloadType.getAnnotation(Revision.class);
        JsonNode payload = serialized.path("payload");
        for (int r = serialized.path("revision").asInt(); r < (revision == null ? 0 : revision.value()); r++) {
            for (Caster caster : casters) {
                if (caster.upcast().type().equals(type) && caster.upcast().revision() == r) {
                    payload = (JsonNode) ReflectionUtils.invoke(caster.method(), caster.target(), payload);
                }
            }
        }
        return objectMapper.treeToValue(payload, payloadType);
    }
}
