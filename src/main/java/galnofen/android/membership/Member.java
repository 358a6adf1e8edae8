package galnofen.android.membership;

import galnofen.android.impl.cache.ObjectCacheKey;

import org.json.JSONObject;

/**
 * A member of the app, as the API answers it: its JSON with a "memberId".
 */
public class Member {

    private final JSONObject json;

    public Member(JSONObject json) {
        this.json = json;
    }

    @ObjectCacheKey
    public String getMemberId() {
        return json.optString("memberId", null);
    }

    public JSONObject toJson() {
        return json;
    }
}
