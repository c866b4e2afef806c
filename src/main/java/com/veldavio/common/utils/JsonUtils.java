package com.veldavio.common.utils;

import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON to beans and back with Jackson: a key is a bean property, unknown keys are skipped. Bad
 * input ("", "null", text that is not JSON of that shape) gives null instead of an exception.
 */
public class JsonUtils {
    private static final String TAG = JsonUtils.class.getSimpleName();

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static <T> T json2obj(String json, Class<T> clazz) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            Log.e(TAG, "json2obj " + clazz.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A JSON array to an {@link ArrayList} of beans (lists inside the beans are ArrayLists too), so
     * callers may add and remove items.
     */
    public static <T> List<T> json2list(String json, Class<T> clazz) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json,
                    MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, clazz));
        } catch (Exception e) {
            Log.e(TAG, "json2list " + clazz.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Same as {@link #json2list(String, Class)}.
     */
    public static <T> List<T> simpleJson2list(String json, Class<T> clazz) {
        return json2list(json, clazz);
    }

    /**
     * A bean or a list of beans to JSON text that json2obj / json2list read back; null if it can't be
     * written.
     */
    public static String obj2json(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            Log.e(TAG, "obj2json: " + e.getMessage());
            return null;
        }
    }
}
