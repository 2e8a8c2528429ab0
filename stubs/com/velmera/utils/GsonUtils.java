/* Stand-in for the Velmera ad SDK (outside code, an ad service): its shared Gson. */
package com.velmera.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public final class GsonUtils {
    private static final Gson gson = new Gson();

    private GsonUtils() {
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static Type getMapType(Class<?> keyType, Class<?> valueType) {
        return TypeToken.getParameterized(Map.class, keyType, valueType).getType();
    }
}
