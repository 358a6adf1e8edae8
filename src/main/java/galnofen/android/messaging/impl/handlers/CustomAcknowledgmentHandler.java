/*
 * Supplies the custom message type's code and builds custom acknowledgments; the shared base class
 * handles the callbacks.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.CustomAcknowledgment;
import galnofen.android.messaging.CustomMessage;
import galnofen.android.messaging.impl.MessagingData;

/**
 * Handles the acknowledgments of the custom messages.
 */
public class CustomAcknowledgmentHandler
        extends BaseAcknowledgmentHandler<CustomAcknowledgment, CustomMessage> {

    public CustomAcknowledgmentHandler(CallbackCenter callbackCenter) {
        super(callbackCenter);
    }

    @Override
    public String getType() {
        return "u";
    }

    @Override
    public CustomAcknowledgment createAcknowledgment(MessagingData messagingData,
            CustomMessage message) throws Exception {
        // Pairs the JSON form of the stored data with the custom message it answers; failures from
        // toJson or the constructor are thrown to the caller.
        return new CustomAcknowledgment(messagingData.toJson(), message);
    }
}
