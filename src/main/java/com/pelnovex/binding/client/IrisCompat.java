package com.pelnovex.binding.client;

import java.lang.reflect.Method;

/**
 * Asks the Iris API, through reflection, whether a shader pack is in use; false when Iris is absent.
 */
public final class IrisCompat {
    private static boolean looked;
    private static Object api;
    private static Method inUse;

    private IrisCompat() {}

    public static boolean shadersInUse() {
        // The lookup runs only once. A failure is cached, so every later call returns false
        // without retrying.
        if (!looked) {
            looked = true;
            try {
                Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = apiClass.getMethod("getInstance").invoke(null);
                inUse = apiClass.getMethod("isShaderPackInUse");
            } catch (Throwable ignored) {
                // A null api marks Iris as absent; inUse is never called in that case.
                api = null;
            }
        }
        if (api == null) {
            return false;
        }
        try {
            // Asked on every call, so toggling shaders takes effect right away. Any reflective
            // failure counts as no shaders.
            return (boolean) inUse.invoke(api);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
