package com.solmeno.id3.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberStrategy;
import com.google.gson.stream.JsonReader;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * One shared Gson. Numbers read into Object slots (maps such as deviceData) become Integer when
 * they fit, then Long, else Double, so callers can cast them to Integer.
 */
public class JSONUtils {

    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(new ToNumberStrategy() {
                @Override
                public Number readNumber(JsonReader in) throws IOException {
                    String value = in.nextString();
                    try {
                        long l = Long.parseLong(value);
                        if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                            return (int) l;
                        }
                        return l;
                    } catch (NumberFormatException e) {
                        return Double.parseDouble(value);
                    }
                }
            })
            .create();

    /** The shared Gson itself, for the REST API's converter too. */
    public static Gson gson() {
        return GSON;
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static JsonElement toJsonTree(Object object) {
        return GSON.toJsonTree(object);
    }

    /**
     * null for null or malformed JSON.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return GSON.fromJson(json, classOfT);
        } catch (JsonParseException e) {
            Logger.w("fromJson %s failed: %s", classOfT.getSimpleName(), e);
            return null;
        }
    }

    /**
     * null for null or malformed JSON.
     */
    public static <T> T fromJson(String json, Type typeOfT) {
        try {
            return GSON.fromJson(json, typeOfT);
        } catch (JsonParseException e) {
            Logger.w("fromJson %s failed: %s", typeOfT, e);
            return null;
        }
    }
}
