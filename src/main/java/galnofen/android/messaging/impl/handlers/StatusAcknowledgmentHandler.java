/*
 * Supplies the status message type's code and builds status acknowledgments; the shared base class
 * handles the callbacks.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.StatusAcknowledgment;
import galnofen.android.messaging.StatusMessage;
import galnofen.android.messaging.impl.MessagingData;

/**
 * Handles the acknowledgments of the status messages.
 */
public class StatusAcknowledgmentHandler
        extends BaseAcknowledgmentHandler<StatusAcknowledgment, StatusMessage> {

    public StatusAcknowledgmentHandler(CallbackCenter callbackCenter) {
        super(callbackCenter);
    }

    @Override
    public String getType() {
        return "n";
    }

    @Override
    public StatusAcknowledgment createAcknowledgment(MessagingData messagingData,
            StatusMessage message) throws Exception {
        // Pairs the JSON form of the stored data with the status message it answers; failures from
        // toJson or the constructor are thrown to the caller.
        return new StatusAcknowledgment(messagingData.toJson(), message);
    }
}
