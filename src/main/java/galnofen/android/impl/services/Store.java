package galnofen.android.impl.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

/**
 * Thin key-value store of strings on SharedPreferences. The persistent stores keep JSON strings
 * in it under their own key prefixes.
 */
public class Store {

    private final SharedPreferences preferences;

    public Store(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    /**
     * The entries whose keys start with the prefix, sorted by key.
     */
    public Map<String, String> getAll(String prefix) {
        Map<String, String> entries = new TreeMap<String, String>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                entries.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return entries;
    }
}
