package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * An acknowledgment of a chat message.
 */
public class ChatAcknowledgment extends Acknowledgment<ChatMessage> {

    public ChatAcknowledgment(JSONObject data, ChatMessage message) {
        super(data, message);
    }
}
