package galnofen.android.impl.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value at a path of keys without failing on missing steps.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    /**
     * Each key is looked up in the object reached so far; a null root, a missing key or a
     * non-object step gives a node holding nothing.
     */
    public static Node traverse(JSONObject json, String... path) {
        Object value = json;
        for (String key : path) {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
        }
        return new Node(value == JSONObject.NULL ? null : value);
    }

    /**
     * The value found by traverse, read as the type asked for; the defaults stand for a missing
     * value or one of another type.
     */
    public static final class Node {

        private final Object value;

        private Node(Object value) {
            this.value = value;
        }

        public String asString(String defaultValue) {
            return value == null ? defaultValue : value.toString();
        }

        public int asInt(int defaultValue) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return value instanceof String ? Integer.parseInt((String) value) : defaultValue;
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public JSONObject asJSONObject() {
            return value instanceof JSONObject ? (JSONObject) value : null;
        }

        public JSONArray asJSONArray() {
            return value instanceof JSONArray ? (JSONArray) value : null;
        }
    }
}
