package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * An acknowledgment of a custom request message.
 */
public class CustomRequestAcknowledgment extends Acknowledgment<CustomRequestMessage> {

    public CustomRequestAcknowledgment(JSONObject data, CustomRequestMessage message) {
        super(data, message);
    }
}
