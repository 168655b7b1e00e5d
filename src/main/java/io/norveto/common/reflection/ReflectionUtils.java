package io.norveto.common.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads classes and creates instances by reflection.
 */
public class ReflectionUtils {

    /**
     * Loads the class of the given binary name.
     */
    public static Class<?> classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + name, e);
        }
    }

    /**
     * Creates an instance of the class with its no-arg constructor.
     */
    @SuppressWarnings("unchecked")
    public static <T> T asInstance(Class<?> type) {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (T) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an instance of " + type, e);
        }
    }

    /**
     * Returns the declared methods of the class and of its superclasses, made accessible where the module allows it. A
     * method that a subclass overrides with the same annotations comes once, as the subclass declares it; so a handler
     * method annotated again where it is overridden is not taken twice.
     */
    public static List<Method> getAllMethods(Class<?> type) {
        List<Method> result = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Arrays.stream(c.getDeclaredMethods()).filter(m -> !m.isSynthetic())
                    .filter(m -> result.stream().noneMatch(r -> r.getName().equals(m.getName())
                            && Arrays.equals(r.getParameterTypes(), m.getParameterTypes())
                            && Arrays.stream(m.getAnnotations())
                                    .allMatch(a -> r.isAnnotationPresent(a.annotationType()))))
                    .forEach(result::add);
        }
        result.forEach(Method::trySetAccessible);
        return result;
    }

    /**
     * Invokes the method and throws what the method threw, not a wrapper.
     */
    public static Object invoke(Method method, Object target, Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw (Exception) e.getCause();
        }
    }
}
