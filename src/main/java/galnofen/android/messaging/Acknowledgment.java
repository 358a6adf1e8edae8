package galnofen.android.messaging;

import galnofen.android.impl.cache.ObjectCacheKey;

import org.json.JSONObject;

/**
 * An acknowledgment of a message. Its data is the acknowledgment's JSON.
 *
 * @param <M> the message type acknowledged
 */
public class Acknowledgment<M extends Message> {

    private final JSONObject data;
    private final M message;

    protected Acknowledgment(JSONObject data, M message) {
        this.data = data;
        this.message = message;
    }

    /**
     * The server's id; null while the acknowledgment is only in the outbox.
     */
    @ObjectCacheKey
    public String getAcknowledgmentId() {
        return data.optString("id", null);
    }

    public JSONObject getData() {
        return data;
    }

    public M getMessage() {
        return message;
    }
}
