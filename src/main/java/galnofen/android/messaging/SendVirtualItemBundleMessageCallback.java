package galnofen.android.messaging;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Hears the outcome of sending a virtual item bundle message: the sent message, its outbox copy,
 * the caller's context and the error of a failed send.
 */
public interface SendVirtualItemBundleMessageCallback extends SendMessagingCallback {

    void onSendVirtualItemBundleMessage(VirtualItemBundleMessage message,
            VirtualItemBundleMessage outboxMessage, CallbackContext callbackContext,
            GalnofenException exception);
}
