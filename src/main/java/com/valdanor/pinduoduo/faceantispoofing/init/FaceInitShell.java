/*
 * Lazily creates and caches the process-wide FaceAlgorithm and CryptoEngine, building each one by
 * reflection from a configured class or from a default class. When reflection yields no instance,
 * instantiate substitutes a dynamic proxy whose methods log and return a zero, false or null
 * default. setAlgorithmClass and reset drop the cached algorithm, so the next getAlgorithm call
 * builds a new one. The engine, once built, is never cleared here.
 */
package com.valdanor.pinduoduo.faceantispoofing.init;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.faceantispoofing.core.codec.CryptoEngine;
import com.valdanor.pinduoduo.faceantispoofing.core.codec.FaceEngine;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class FaceInitShell {

    private static FaceAlgorithm algorithm;
    private static Class<? extends FaceAlgorithm> algorithmClass;

    private static CryptoEngine engine;
    private static Class<? extends CryptoEngine> engineClass;


    /**
     * Takes effect on the next getAlgorithm call, because the cached instance is discarded here.
     */
    public static void setAlgorithmClass(Class<? extends FaceAlgorithm> clazz) {
        algorithmClass = clazz;
        // 重新创建实例
        algorithm = null;
    }

    /**
     * With no class configured, this falls back to instantiating FaceAlgorithm itself.
     */
    public static FaceAlgorithm getAlgorithm() {
        if (algorithm == null) {
            Class<? extends FaceAlgorithm> clazz = algorithmClass;
            if (clazz == null) {
                clazz = FaceAlgorithm.class;
            }
            algorithm = instantiate(clazz, algorithm);
        }
        return algorithm;
    }

    public static CryptoEngine getEngine() {
        if (engine == null) {
            // The default is written into engineClass, so it sticks for any later rebuild.
            if (engineClass == null) {
                engineClass = FaceEngine.class;
            }
            engine = instantiate(engineClass, engine);
        }
        return engine;
    }

    public static void reset() {
        algorithm = null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T instantiate(Class<? extends T> clazz, T instance) {
        if (instance == null) {
            try {
                instance = clazz.newInstance();
            } catch (Exception e) {
                Logger2.info("FaceAntiSpoofing.FaceInitShell", e);
            }
        }
        if (instance == null) {
            instance = (T) createDummy(clazz);
            Logger2.error("FaceAntiSpoofing.FaceInitShell", "Dummy impl!");
        }
        return instance;
    }

    public static Object createDummy(Class<?> clazz) {
        return Proxy.newProxyInstance(clazz.getClassLoader(),
                new Class[]{clazz},
                (proxy, method, args) -> dummyInvoke(proxy, method, args));
    }

    /**
     * Reference and void return types get null. Numeric primitives get a zero and boolean gets
     * false, because a null return for a primitive type would fail when the proxy result is
     * unboxed.
     */
    private static Object dummyInvoke(Object proxy, Method method, Object[] args) throws Throwable {
        Logger2.error("FaceAntiSpoofing.FaceInitShell", "Make Dummy impl! %s", method);
        final Class<?> returnType = method.getReturnType();
        if (returnType.equals(int.class)) {
            return 0;
        } else if (returnType.equals(long.class)) {
            return 0L;
        } else if (returnType.equals(double.class)) {
            return 0.0d;
        } else if (returnType.equals(float.class)) {
            return 0.0f;
        } else if (returnType.equals(short.class)) {
            return 0;
        } else if (returnType.equals(byte.class)) {
            return 0;
        } else if (returnType.equals(char.class)) {
            return 0;
        } else if (returnType.equals(boolean.class)) {
            return false;
        }
        return null;
    }
}
