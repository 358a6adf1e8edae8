package galnofen.android.messaging.impl.handlers;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Handles the acknowledgments of one message type.
 *
 * @param <A> the acknowledgment type
 * @param <M> the message type acknowledged
 * @param <RC> its receive callback
 * @param <SC> its send callback
 */
public interface AcknowledgmentHandler<A extends Acknowledgment, M extends Message, RC extends ReceiveMessagingCallback, SC extends SendMessagingCallback> {

    /**
     * The type code, the same as that of the message type acknowledged.
     */
    String getType();

    RC getReceiveCallback(RC inlineCallback);

    SC getSendCallback(SC inlineCallback);

    Class<RC> getReceiveCallbackClass();

    Class<SC> getSendCallbackClass();

    void handleReceive(A acknowledgment, RC callback) throws Exception;

    void handleSend(A acknowledgment, A outboxAcknowledgment, CallbackContext callbackContext, GalnofenException exception, SC callback);

    A createAcknowledgment(MessagingData messagingData, M message) throws Exception;
}
