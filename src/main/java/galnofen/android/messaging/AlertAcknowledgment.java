package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * An acknowledgment of an alert message.
 */
public class AlertAcknowledgment extends Acknowledgment<AlertMessage> {

    public AlertAcknowledgment(JSONObject data, AlertMessage message) {
        super(data, message);
    }
}
