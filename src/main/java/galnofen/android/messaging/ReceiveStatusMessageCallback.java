/*
 * Narrows ReceiveMessagingCallback to status messages, handed one received StatusMessage per call,
 * returning nothing.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * Receives the status messages.
 */
public interface ReceiveStatusMessageCallback extends ReceiveMessagingCallback {

    void onReceiveStatusMessage(StatusMessage message);
}
