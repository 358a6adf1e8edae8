package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * An acknowledgment of a friend request message.
 */
public class FriendRequestAcknowledgment extends Acknowledgment<FriendRequestMessage> {

    public FriendRequestAcknowledgment(JSONObject data, FriendRequestMessage message) {
        super(data, message);
    }
}
