package galnofen.android.impl.app;

import galnofen.android.App;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps fetched Apps in the Store as JSON, so they can be served while offline.
 */
public class AppPersistentStore {

    private static final Logger LOGGER = new Logger(AppPersistentStore.class);
    private static final String PREFIX = "app.";

    private final Store store;

    public AppPersistentStore(Store store) {
        this.store = store;
    }

    /**
     * The stored App, or null when none is stored under that id.
     */
    public App getApp(String appId) {
        String json = store.get(PREFIX + appId);
        if (json == null) {
            return null;
        }
        try {
            return new App(new JSONObject(json));
        } catch (JSONException e) {
            LOGGER.w(e);
            return null;
        }
    }

    public void upsertApp(App app) {
        store.put(PREFIX + app.getAppId(), app.toJson().toString());
    }
}
