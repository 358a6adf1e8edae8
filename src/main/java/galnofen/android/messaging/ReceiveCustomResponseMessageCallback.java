/*
 * Narrows ReceiveMessagingCallback to custom response messages, handed one received
 * CustomResponseMessage per call, returning nothing.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * Receives the custom response messages.
 */
public interface ReceiveCustomResponseMessageCallback extends ReceiveMessagingCallback {

    void onReceiveCustomResponseMessage(CustomResponseMessage message);
}
