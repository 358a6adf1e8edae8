package galnofen.android.membership;

import galnofen.android.impl.cache.ObjectCacheKey;

import org.json.JSONObject;

/**
 * A community of members, as the API answers it: its JSON with a "communityId".
 */
public class Community {

    private final JSONObject json;

    public Community(JSONObject json) {
        this.json = json;
    }

    @ObjectCacheKey
    public String getCommunityId() {
        return json.optString("communityId", null);
    }

    public JSONObject toJson() {
        return json;
    }
}
