package galnofen.android.messaging;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Hears the outcome of sending a custom response message: the sent message, its outbox copy, the
 * caller's context and the error of a failed send.
 */
public interface SendCustomResponseMessageCallback extends SendMessagingCallback {

    void onSendCustomResponseMessage(CustomResponseMessage message,
            CustomResponseMessage outboxMessage, CallbackContext callbackContext,
            GalnofenException exception);
}
