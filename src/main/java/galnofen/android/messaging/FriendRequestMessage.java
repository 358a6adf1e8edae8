/*
 * Types a Message to friend requests, so its acknowledgment factory yields
 * FriendRequestAcknowledgment objects.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * A friend request message.
 */
public class FriendRequestMessage extends Message<FriendRequestAcknowledgment> {

    /**
     * Passes all four arguments to Message unchanged; getMessageId later reads "id" from data.
     */
    public FriendRequestMessage(JSONObject data, SourceAddress source, TargetAddress target,
            AcknowledgmentFactory<FriendRequestAcknowledgment> acknowledgmentFactory) {
        super(data, source, target, acknowledgmentFactory);
    }
}
