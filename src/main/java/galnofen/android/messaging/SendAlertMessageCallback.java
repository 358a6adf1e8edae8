package galnofen.android.messaging;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Hears the outcome of sending an alert message: the sent message, its outbox copy, the caller's
 * context and the error of a failed send.
 */
public interface SendAlertMessageCallback extends SendMessagingCallback {

    void onSendAlertMessage(AlertMessage message, AlertMessage outboxMessage,
            CallbackContext callbackContext, GalnofenException exception);
}
