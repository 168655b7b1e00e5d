package io.norveto.sdk.web.internal;

import io.norveto.common.reflection.ReflectionUtils;
import io.jooby.Router;

public class WebUtilsInternal {
    /*
        Creates Jooby's internal router implementation reflectively, as it is not part of Jooby's public API.
     */
    public static Router router() {
        // Named by string, so if Jooby renames this class, it fails at runtime, not compile time.
        return ReflectionUtils.asInstance(ReflectionUtils.classForName("io.jooby.internal.RouterImpl"));

    }
}
