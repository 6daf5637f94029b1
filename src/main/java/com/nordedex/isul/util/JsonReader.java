package com.nordedex.isul.util;

import java.util.function.BiFunction;

import org.json.JSONObject;

/**
 * Lenient readers that return null for missing keys or unreadable values instead of throwing.
 */
public class JsonReader {
    private JsonReader() {
    }

    public static Integer getInteger(JSONObject jsonObject, String key) {
        return getValue(jsonObject, key, JsonReader::readInteger);
    }

    public static Long getLong(JSONObject jsonObject, String key) {
        return getValue(jsonObject, key, JsonReader::readLong);
    }

    public static String getString(JSONObject jsonObject, String key) {
        return getValue(jsonObject, key, JsonReader::readString);
    }

    public static Boolean getBoolean(JSONObject jsonObject, String key) {
        return getValue(jsonObject, key, JsonReader::readBoolean);
    }

    public static JSONObject getJsonObject(JSONObject jsonObject, String key) {
        return getValue(jsonObject, key, JsonReader::readJsonObject);
    }

    /**
     * In order to read the value from the child level, the args can be "child1.child2.childField"
     * there is no array type in the json path.
     *
     * @param jsonObject the jsonObject to read
     * @param key        the key
     * @param function   the function
     * @param <T>        the generic class
     * @return the value
     */
    private static <T> T getValue(JSONObject jsonObject, String key,
                                  BiFunction<JSONObject, String, T> function) {
        // A null object or null key gives null.
        if (jsonObject == null || key == null) {
            return null;
        }
        JSONObject objectToRead = jsonObject;
        // For "a.b.c" this reads object a, then object b, then field c. A key that itself contains
        // a dot cannot be reached.
        String[] paths = key.split("\\.");
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            if (i + 1 == paths.length) {
                return ((objectToRead == null || !objectToRead.has(path)) ?
                        null :
                        function.apply(objectToRead, path));
            }
            // A missing or non-object step yields null, and the final step then returns null.
            objectToRead = readJsonObject(objectToRead, path);
        }
        // Reached only when the split yields no parts. For example, "." splits to an empty array.
        return null;
    }

    /**
     * It will return an Integer, or null if the value cannot be read as one.
     *
     * @param jsonObject the jsonObject
     * @param key        the key
     * @return the value
     */
    private static Integer readInteger(JSONObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key)) {
            return null;
        }

        Integer val;
        try {
            // If getInt fails, integer text is parsed from a string value. Anything else gives
            // null.
            val = jsonObject.getInt(key);
        } catch (Exception ignored) {
            try {
                val = Integer.parseInt(jsonObject.getString(key));
            } catch (Exception e) {
                val = null;
            }
        }
        return val;
    }

    /**
     * It will return a Long, or null if the value cannot be read as one.
     *
     * @param jsonObject the jsonObject
     * @param key        the key
     * @return the value
     */
    private static Long readLong(JSONObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key)) {
            return null;
        }

        Long val;
        try {
            // If getLong fails, long text is parsed from a string value. Anything else gives null.
            val = jsonObject.getLong(key);
        } catch (Exception ignored) {
            try {
                val = Long.parseLong(jsonObject.getString(key));
            } catch (Exception e) {
                val = null;
            }
        }
        return val;
    }

    /**
     * @param jsonObject the jsonObject
     * @param key        the key
     * @return the value
     */
    private static String readString(JSONObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key)) {
            return null;
        }

        String val;
        try {
            // Non-string values fall back to toString. For example, 42 becomes "42", and a JSON
            // null becomes "null".
            val = jsonObject.getString(key);
        } catch (Exception ignored) {
            try {
                val = jsonObject.get(key).toString();
            } catch (Exception e) {
                val = null;
            }
        }
        return val;
    }

    /**
     * It will return a Boolean, or null if the value cannot be read as one.
     *
     * @param jsonObject the jsonObject
     * @param key        the key
     * @return the value
     */
    private static Boolean readBoolean(JSONObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key)) {
            return null;
        }

        Boolean val;
        try {
            val = jsonObject.getBoolean(key);
        } catch (Exception ignored) {
            try {
                // parseBoolean is false for any text except "true" in any case, so "yes" gives
                // false, not null.
                val = Boolean.parseBoolean(jsonObject.getString(key));
            } catch (Exception e) {
                val = null;
            }
        }
        return val;
    }

    /**
     * @param jsonObject the jsonObject
     * @param key        the key
     * @return the value
     */
    private static JSONObject readJsonObject(JSONObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key)) {
            return null;
        }

        JSONObject val;
        try {
            // A value that is not an object gives null.
            val = jsonObject.getJSONObject(key);
        } catch (Exception ignored) {
            val = null;
        }
        return val;
    }
}
