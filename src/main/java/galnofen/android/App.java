package galnofen.android;

import galnofen.android.impl.cache.ObjectCacheKey;

import org.json.JSONObject;

/**
 * An app of the game's backend, as the API answers it: its JSON with an "appId".
 */
public class App {

    private final JSONObject json;

    public App(JSONObject json) {
        this.json = json;
    }

    @ObjectCacheKey
    public String getAppId() {
        return json.optString("appId", null);
    }

    public JSONObject toJson() {
        return json;
    }
}
