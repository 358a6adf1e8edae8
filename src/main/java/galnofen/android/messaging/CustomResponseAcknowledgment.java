package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * An acknowledgment of a custom response message.
 */
public class CustomResponseAcknowledgment extends Acknowledgment<CustomResponseMessage> {

    public CustomResponseAcknowledgment(JSONObject data, CustomResponseMessage message) {
        super(data, message);
    }
}
