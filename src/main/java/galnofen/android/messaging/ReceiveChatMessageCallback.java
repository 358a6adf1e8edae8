/*
 * Narrows ReceiveMessagingCallback to chat messages, handed one received ChatMessage per call.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * Receives the chat messages.
 */
public interface ReceiveChatMessageCallback extends ReceiveMessagingCallback {

    void onReceiveChatMessage(ChatMessage message);
}
