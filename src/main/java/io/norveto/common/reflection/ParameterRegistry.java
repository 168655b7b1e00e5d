package io.norveto.common.reflection;

import java.util.List;
import java.util.Map;

/**
 * Holds the parameter names of a class's methods, keyed by the method name with its fully qualified parameter types,
 * for code compiled without parameter names.
 */
public abstract class ParameterRegistry {
    private final Map<String, List<String>> methodParameters;

    protected ParameterRegistry(Map<String, List<String>> methodParameters) {
        this.methodParameters = Map.copyOf(methodParameters);
    }
}
