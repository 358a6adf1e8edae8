package galnofen.android.messaging.impl;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.messaging.MessageInvalidException;

import org.json.JSONObject;

/**
 * A message or an acknowledgment as JSON: "id" (absent while only in the outbox), "oid", "ty",
 * "ts", "expts", "src", "tgt", "hist", "body" and, on an acknowledgment, "ref".
 */
public class MessagingData {

    private final JSONObject json;

    /**
     * The JSON needs an "id" or an "oid", under which it is stored.
     */
    public MessagingData(JSONObject json) throws MessageInvalidException {
        if (json == null || !json.has("id") && !json.has("oid")) {
            throw ExceptionManager.newException(MessageInvalidException.class,
                    "Messaging data needs an id or an outbox id.");
        }
        this.json = json;
    }

    public boolean isAcknowledgment() {
        return json.has("ref");
    }

    /**
     * Data without an "expts" never expires.
     */
    public boolean isExpired() {
        return json.optLong("expts", Long.MAX_VALUE) < System.currentTimeMillis();
    }

    public boolean shouldEnableHistory() {
        return json.has("hist");
    }

    /**
     * Not yet answered by the server, so it has no "id".
     */
    public boolean isInOutbox() {
        return !json.has("id");
    }

    /**
     * Null when absent.
     */
    public String getType() {
        return json.optString("ty", null);
    }

    public String getMessageId() {
        return json.optString("id", null);
    }

    public String getOutboxId() {
        return json.optString("oid", null);
    }

    public String getReferencedMessageId() {
        return json.optString("ref", null);
    }

    public long getCreationTs() {
        return json.optLong("ts");
    }

    public JSONObject toJson() {
        return json;
    }
}
