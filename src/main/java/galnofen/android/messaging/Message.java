package galnofen.android.messaging;

import galnofen.android.impl.cache.ObjectCacheKey;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * A message with its assembled addresses. Its data is the message's JSON.
 *
 * @param <A> the acknowledgment type of this message type
 */
public class Message<A extends Acknowledgment> {

    private final JSONObject data;
    private final SourceAddress source;
    private final TargetAddress target;
    protected final AcknowledgmentFactory<A> acknowledgmentFactory;

    protected Message(JSONObject data, SourceAddress source, TargetAddress target,
            AcknowledgmentFactory<A> acknowledgmentFactory) {
        this.data = data;
        this.source = source;
        this.target = target;
        this.acknowledgmentFactory = acknowledgmentFactory;
    }

    /**
     * The server's id; null while the message is only in the outbox.
     */
    @ObjectCacheKey
    public String getMessageId() {
        return data.optString("id", null);
    }

    public JSONObject getData() {
        return data;
    }

    public SourceAddress getSource() {
        return source;
    }

    public TargetAddress getTarget() {
        return target;
    }
}
