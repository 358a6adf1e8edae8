package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;

import org.json.JSONObject;

/**
 * An address read from its JSON ({"ty", the id of its type, optional "appId"}), with the App that
 * its appId resolved to. Each address can be a source as well as a target.
 */
public abstract class MessageAddressData implements SourceAddress, TargetAddress {

    private final JSONObject json;
    private volatile App app;

    protected MessageAddressData(JSONObject json) {
        this.json = json;
    }

    public String getAppId() {
        return json.optString("appId", null);
    }

    /**
     * Null when the address names no app.
     */
    public App getApp() {
        return app;
    }

    /**
     * Set by the assemblers once the appId is resolved.
     */
    public void setApp(App app) {
        this.app = app;
    }

    public JSONObject toJson() {
        return json;
    }
}
