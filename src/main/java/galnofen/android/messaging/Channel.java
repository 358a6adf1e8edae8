package galnofen.android.messaging;

import galnofen.android.impl.cache.ObjectCacheKey;

import org.json.JSONObject;

/**
 * A messaging channel, as the API answers it: its JSON with a "channelId".
 */
public class Channel {

    private final JSONObject json;

    public Channel(JSONObject json) {
        this.json = json;
    }

    @ObjectCacheKey
    public String getChannelId() {
        return json.optString("channelId", null);
    }

    public JSONObject toJson() {
        return json;
    }
}
