package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * An acknowledgment of a community activity message.
 */
public class CommunityActivityAcknowledgment extends Acknowledgment<CommunityActivityMessage> {

    public CommunityActivityAcknowledgment(JSONObject data, CommunityActivityMessage message) {
        super(data, message);
    }
}
