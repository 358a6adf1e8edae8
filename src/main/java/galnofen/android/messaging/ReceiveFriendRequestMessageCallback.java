/*
 * Narrows ReceiveMessagingCallback to friend request messages, handed one received
 * FriendRequestMessage per call, returning nothing.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * Receives the friend request messages.
 */
public interface ReceiveFriendRequestMessageCallback extends ReceiveMessagingCallback {

    void onReceiveFriendRequestMessage(FriendRequestMessage message);
}
