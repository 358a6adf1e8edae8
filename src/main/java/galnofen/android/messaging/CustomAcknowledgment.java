package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * An acknowledgment of a custom message.
 */
public class CustomAcknowledgment extends Acknowledgment<CustomMessage> {

    public CustomAcknowledgment(JSONObject data, CustomMessage message) {
        super(data, message);
    }
}
