/*
 * Supplies the custom request message type's code and builds its acknowledgments; the shared base
 * class handles the callbacks.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.CustomRequestAcknowledgment;
import galnofen.android.messaging.CustomRequestMessage;
import galnofen.android.messaging.impl.MessagingData;

/**
 * Handles the acknowledgments of the custom request messages.
 */
public class CustomRequestAcknowledgmentHandler
        extends BaseAcknowledgmentHandler<CustomRequestAcknowledgment, CustomRequestMessage> {

    public CustomRequestAcknowledgmentHandler(CallbackCenter callbackCenter) {
        super(callbackCenter);
    }

    @Override
    public String getType() {
        return "rqu";
    }

    @Override
    public CustomRequestAcknowledgment createAcknowledgment(MessagingData messagingData,
            CustomRequestMessage message) throws Exception {
        // Pairs the JSON form of the stored data with the custom request message it answers;
        // failures from toJson or the constructor are thrown to the caller.
        return new CustomRequestAcknowledgment(messagingData.toJson(), message);
    }
}
