package galnofen.android.messaging;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Hears the outcome of sending a chat message: the sent message, its outbox copy, the caller's
 * context and the error of a failed send.
 */
public interface SendChatMessageCallback extends SendMessagingCallback {

    void onSendChatMessage(ChatMessage message, ChatMessage outboxMessage,
            CallbackContext callbackContext, GalnofenException exception);
}
