package galnofen.android.messaging;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Hears the outcome of sending a friend request message: the sent message, its outbox copy, the
 * caller's context and the error of a failed send.
 */
public interface SendFriendRequestMessageCallback extends SendMessagingCallback {

    void onSendFriendRequestMessage(FriendRequestMessage message,
            FriendRequestMessage outboxMessage, CallbackContext callbackContext,
            GalnofenException exception);
}
