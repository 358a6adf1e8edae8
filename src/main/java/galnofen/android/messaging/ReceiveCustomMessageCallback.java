/*
 * Narrows ReceiveMessagingCallback to custom messages, handed one received CustomMessage per call,
 * returning nothing.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * Receives the custom messages.
 */
public interface ReceiveCustomMessageCallback extends ReceiveMessagingCallback {

    void onReceiveCustomMessage(CustomMessage message);
}
