/*
 * Supplies the virtual item bundle message type's code and builds its acknowledgments, leaving
 * callback lookup and delivery to the shared base class.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.VirtualItemBundleAcknowledgment;
import galnofen.android.messaging.VirtualItemBundleMessage;
import galnofen.android.messaging.impl.MessagingData;

/**
 * Handles the acknowledgments of the virtual item bundle messages.
 */
public class VirtualItemBundleAcknowledgmentHandler
        extends BaseAcknowledgmentHandler<VirtualItemBundleAcknowledgment, VirtualItemBundleMessage> {

    public VirtualItemBundleAcknowledgmentHandler(CallbackCenter callbackCenter) {
        super(callbackCenter);
    }

    @Override
    public String getType() {
        return "c";
    }

    @Override
    public VirtualItemBundleAcknowledgment createAcknowledgment(MessagingData messagingData,
            VirtualItemBundleMessage message) throws Exception {
        // Pairs the JSON form of the stored data with the bundle message being acknowledged;
        // failures from toJson or the constructor are thrown to the caller.
        return new VirtualItemBundleAcknowledgment(messagingData.toJson(), message);
    }
}
