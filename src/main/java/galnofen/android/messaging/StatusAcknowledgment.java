package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * An acknowledgment of a status message.
 */
public class StatusAcknowledgment extends Acknowledgment<StatusMessage> {

    public StatusAcknowledgment(JSONObject data, StatusMessage message) {
        super(data, message);
    }
}
