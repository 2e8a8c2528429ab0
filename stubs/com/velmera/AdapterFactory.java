/* Stand-in for the Velmera ad SDK (outside code, an ad service): builds an adapter by class name
 * through the public constructor that takes the given arguments; null when there is none. */
package com.velmera;

import com.velmera.media.Logger;

import java.lang.reflect.Constructor;

public final class AdapterFactory {
    private AdapterFactory() {
    }

    public static <T> T create(Logger logger, Class<T> type, String className, Object... args) {
        try {
            Class<?> clazz = Class.forName(className);
            for (Constructor<?> constructor : clazz.getConstructors()) {
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                if (parameterTypes.length != args.length) {
                    continue;
                }
                boolean matches = true;
                for (int i = 0; i < args.length && matches; i++) {
                    matches = args[i] == null || parameterTypes[i].isInstance(args[i]);
                }
                if (matches) {
                    Object instance = constructor.newInstance(args);
                    return type.isInstance(instance) ? type.cast(instance) : null;
                }
            }
            logger.eLog("AdapterFactory", "no constructor for " + className);
        } catch (ClassNotFoundException e) {
            logger.eLog("AdapterFactory", "no such class " + className);
        } catch (ReflectiveOperationException e) {
            logger.eLog("AdapterFactory", "create " + className, e);
        }
        return null;
    }
}
