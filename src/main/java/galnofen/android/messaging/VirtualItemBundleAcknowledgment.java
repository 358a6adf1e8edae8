package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * An acknowledgment of a virtual item bundle message.
 */
public class VirtualItemBundleAcknowledgment extends Acknowledgment<VirtualItemBundleMessage> {

    public VirtualItemBundleAcknowledgment(JSONObject data, VirtualItemBundleMessage message) {
        super(data, message);
    }
}
