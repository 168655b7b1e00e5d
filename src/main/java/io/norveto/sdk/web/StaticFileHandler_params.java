/*
 * Passes serveStaticFile's parameter names, keyed by its signature, to ParameterRegistry on
 * construction.
 */
package io.norveto.sdk.web;

import io.norveto.common.reflection.ParameterRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaticFileHandler_params extends ParameterRegistry {
    public StaticFileHandler_params() {
        super(methodParameters());
    }

    static Map<String, List<String>> methodParameters() {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        // Names follow the signature's type order: filePath for String, request for WebRequest.
        result.put("serveStaticFile(java.lang.String,io.norveto.sdk.web.WebRequest)", List.of("filePath","request"));
        return result;
    }
}
