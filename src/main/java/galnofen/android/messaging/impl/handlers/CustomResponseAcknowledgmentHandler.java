/*
 * Supplies the custom response message type's code and builds its acknowledgments; the shared base
 * class handles the callbacks.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.CustomResponseAcknowledgment;
import galnofen.android.messaging.CustomResponseMessage;
import galnofen.android.messaging.impl.MessagingData;

/**
 * Handles the acknowledgments of the custom response messages.
 */
public class CustomResponseAcknowledgmentHandler
        extends BaseAcknowledgmentHandler<CustomResponseAcknowledgment, CustomResponseMessage> {

    public CustomResponseAcknowledgmentHandler(CallbackCenter callbackCenter) {
        super(callbackCenter);
    }

    @Override
    public String getType() {
        return "rpu";
    }

    @Override
    public CustomResponseAcknowledgment createAcknowledgment(MessagingData messagingData,
            CustomResponseMessage message) throws Exception {
        // Pairs the JSON form of the stored data with the custom response message it answers;
        // failures from toJson or the constructor are thrown to the caller.
        return new CustomResponseAcknowledgment(messagingData.toJson(), message);
    }
}
