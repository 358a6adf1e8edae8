package galnofen.android.messaging;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Hears the outcome of sending a community activity message: the sent message, its outbox copy, the
 * caller's context and the error of a failed send.
 */
public interface SendCommunityActivityMessageCallback extends SendMessagingCallback {

    void onSendCommunityActivityMessage(CommunityActivityMessage message,
            CommunityActivityMessage outboxMessage, CallbackContext callbackContext,
            GalnofenException exception);
}
