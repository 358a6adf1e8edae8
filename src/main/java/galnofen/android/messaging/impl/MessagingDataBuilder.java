package galnofen.android.messaging.impl;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON of a message or an acknowledgment that this device sends: its type, body,
 * addresses, an outbox id and a creation time made once, and history on. It never expires.
 */
public class MessagingDataBuilder {

    private final String type;
    private final JSONObject body;
    private final String outboxId = UUID.randomUUID().toString();
    private final long creationTs = System.currentTimeMillis();
    private JSONObject srcAddress;
    private JSONObject targetAddress;
    private String referencedMessageId;

    public MessagingDataBuilder(String type, JSONObject body) {
        this.type = type;
        this.body = body;
    }

    public String getType() {
        return type;
    }

    String getOutboxId() {
        return outboxId;
    }

    public void setSrcAddress(JSONObject srcAddress) {
        this.srcAddress = srcAddress;
    }

    public void setTargetAddress(JSONObject targetAddress) {
        this.targetAddress = targetAddress;
    }

    /**
     * Makes the data an acknowledgment of that message.
     */
    void setReferencedMessageId(String referencedMessageId) {
        this.referencedMessageId = referencedMessageId;
    }

    /**
     * What the send API gets; the server answers it with its own "id" and "ts".
     */
    public JSONObject buildForSendApi() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("oid", outboxId);
        json.put("ty", type);
        json.put("ts", creationTs);
        json.put("src", srcAddress);
        json.put("tgt", targetAddress);
        json.put("hist", new JSONObject());
        json.put("body", body);
        json.put("ref", referencedMessageId);
        return json;
    }

    /**
     * The same data, as the outbox copy kept until the send is answered (a failed send is routed
     * with the data that was sent, so both must match).
     */
    public JSONObject buildForOutbox() throws JSONException {
        return buildForSendApi();
    }
}
