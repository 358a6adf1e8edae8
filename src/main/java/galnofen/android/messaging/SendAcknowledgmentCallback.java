package galnofen.android.messaging;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Hears the outcome of sending an acknowledgment of any message type: the sent acknowledgment, its
 * outbox copy, the caller's context and the error of a failed send.
 */
public interface SendAcknowledgmentCallback extends SendMessagingCallback {

    void onSendAcknowledgment(Acknowledgment acknowledgment, Acknowledgment outboxAcknowledgment,
            CallbackContext callbackContext, GalnofenException exception);
}
