/*
 * Narrows ReceiveMessagingCallback to alert messages, handed one received AlertMessage per call,
 * returning nothing.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * Receives the alert messages.
 */
public interface ReceiveAlertMessageCallback extends ReceiveMessagingCallback {

    void onReceiveAlertMessage(AlertMessage message);
}
