/*
 * Narrows ReceiveMessagingCallback to custom request messages, handed one received
 * CustomRequestMessage per call, returning nothing.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * Receives the custom request messages.
 */
public interface ReceiveCustomRequestMessageCallback extends ReceiveMessagingCallback {

    void onReceiveCustomRequestMessage(CustomRequestMessage message);
}
