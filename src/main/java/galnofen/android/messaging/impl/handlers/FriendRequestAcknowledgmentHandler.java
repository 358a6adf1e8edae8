/*
 * Supplies the friend request message type's code and builds its acknowledgments; the shared base
 * class handles the callbacks.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.FriendRequestAcknowledgment;
import galnofen.android.messaging.FriendRequestMessage;
import galnofen.android.messaging.impl.MessagingData;

/**
 * Handles the acknowledgments of the friend request messages.
 */
public class FriendRequestAcknowledgmentHandler
        extends BaseAcknowledgmentHandler<FriendRequestAcknowledgment, FriendRequestMessage> {

    public FriendRequestAcknowledgmentHandler(CallbackCenter callbackCenter) {
        super(callbackCenter);
    }

    @Override
    public String getType() {
        return "rqf";
    }

    @Override
    public FriendRequestAcknowledgment createAcknowledgment(MessagingData messagingData,
            FriendRequestMessage message) throws Exception {
        // Pairs the JSON form of the stored data with the friend request message it answers;
        // failures from toJson or the constructor are thrown to the caller.
        return new FriendRequestAcknowledgment(messagingData.toJson(), message);
    }
}
