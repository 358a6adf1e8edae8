/*
 * Supplies the chat message type's code and builds chat acknowledgments; the shared base class
 * handles the callbacks.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.ChatAcknowledgment;
import galnofen.android.messaging.ChatMessage;
import galnofen.android.messaging.impl.MessagingData;

/**
 * Handles the acknowledgments of the chat messages.
 */
public class ChatAcknowledgmentHandler
        extends BaseAcknowledgmentHandler<ChatAcknowledgment, ChatMessage> {

    public ChatAcknowledgmentHandler(CallbackCenter callbackCenter) {
        super(callbackCenter);
    }

    @Override
    public String getType() {
        return "i";
    }

    @Override
    public ChatAcknowledgment createAcknowledgment(MessagingData messagingData, ChatMessage message)
            throws Exception {
        // Pairs the JSON form of the stored data with the chat message it answers; failures from
        // toJson or the constructor reach the caller.
        return new ChatAcknowledgment(messagingData.toJson(), message);
    }
}
