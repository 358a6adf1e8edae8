/*
 * Supplies the community activity message type's code and builds its acknowledgments, leaving
 * callback lookup and delivery to the shared base class.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.CommunityActivityAcknowledgment;
import galnofen.android.messaging.CommunityActivityMessage;
import galnofen.android.messaging.impl.MessagingData;

/**
 * Handles the acknowledgments of the community activity messages.
 */
public class CommunityActivityAcknowledgmentHandler
        extends BaseAcknowledgmentHandler<CommunityActivityAcknowledgment, CommunityActivityMessage> {

    public CommunityActivityAcknowledgmentHandler(CallbackCenter callbackCenter) {
        super(callbackCenter);
    }

    @Override
    public String getType() {
        return "k";
    }

    @Override
    public CommunityActivityAcknowledgment createAcknowledgment(MessagingData messagingData,
            CommunityActivityMessage message) throws Exception {
        // Pairs the JSON form of the stored data with the community activity message being
        // acknowledged; failures from toJson or the constructor reach the caller.
        return new CommunityActivityAcknowledgment(messagingData.toJson(), message);
    }
}
