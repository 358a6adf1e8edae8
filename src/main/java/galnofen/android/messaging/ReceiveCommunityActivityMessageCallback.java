/*
 * Narrows ReceiveMessagingCallback to community activity messages, handed one received
 * CommunityActivityMessage per call, returning nothing.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * Receives the community activity messages.
 */
public interface ReceiveCommunityActivityMessageCallback extends ReceiveMessagingCallback {

    void onReceiveCommunityActivityMessage(CommunityActivityMessage message);
}
