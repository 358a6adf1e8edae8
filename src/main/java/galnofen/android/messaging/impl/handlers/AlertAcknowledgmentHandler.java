/*
 * Supplies the alert message type's code and builds alert acknowledgments; the shared base class
 * looks up and calls the callbacks.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.AlertAcknowledgment;
import galnofen.android.messaging.AlertMessage;
import galnofen.android.messaging.impl.MessagingData;

/**
 * Handles the acknowledgments of the alert messages.
 */
public class AlertAcknowledgmentHandler
        extends BaseAcknowledgmentHandler<AlertAcknowledgment, AlertMessage> {

    public AlertAcknowledgmentHandler(CallbackCenter callbackCenter) {
        super(callbackCenter);
    }

    @Override
    public String getType() {
        return "t";
    }

    @Override
    public AlertAcknowledgment createAcknowledgment(MessagingData messagingData,
            AlertMessage message) throws Exception {
        // Wraps the JSON form of the stored data with the alert being acknowledged; a failure in
        // toJson or the constructor reaches the caller.
        return new AlertAcknowledgment(messagingData.toJson(), message);
    }
}
