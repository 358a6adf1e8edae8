/*
 * Saves an Intent's String extras as JSON text in the Store under a key made from its action, and
 * later rebuilds an Intent with that action and those extras, so a broadcast received before the
 * SDK starts can be read afterwards.
 */
package galnofen.android.impl;

import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;

import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps an Intent in the Store under its action: its String extras, as JSON.
 */
public class IntentStore {

    private static final Logger LOGGER = new Logger(IntentStore.class);
    private static final String PREFIX = "intent.";

    private final Store store;

    public IntentStore(Store store) {
        this.store = store;
    }

    /**
     * Extras that are not Strings are left out.
     */
    public void storeIntent(Intent intent) throws JSONException {
        JSONObject extras = new JSONObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (bundle.get(key) instanceof String) {
                    extras.put(key, bundle.getString(key));
                }
            }
        }
        // Storing again for the same action overwrites the earlier entry; a null action gives the
        // key intent.null.
        store.put(PREFIX + intent.getAction(), extras.toString());
    }

    /**
     * The stored intent of that action, or null when none is stored.
     */
    public Intent getIntent(String action) {
        String json = store.get(PREFIX + action);
        if (json == null) {
            return null;
        }
        try {
            JSONObject extras = new JSONObject(json);
            Intent intent = new Intent(action);
            for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
                String key = keys.next();
                // Every value comes back as a String extra, matching what storeIntent kept.
                intent.putExtra(key, extras.getString(key));
            }
            return intent;
        } catch (JSONException e) {
            // Unreadable JSON counts as no intent; the entry stays in the Store until
            // deleteIntent.
            LOGGER.w(e);
            return null;
        }
    }

    public void deleteIntent(String action) {
        store.remove(PREFIX + action);
    }
}
