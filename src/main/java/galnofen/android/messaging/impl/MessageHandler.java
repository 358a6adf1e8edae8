package galnofen.android.messaging.impl;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;

/**
 * Handles one message type: builds its messages and hands them to that type's callbacks.
 *
 * @param <M> the message type
 * @param <RC> its receive callback
 * @param <SC> its send callback
 * @param <FC> its find (query) callback
 */
public interface MessageHandler<M extends Message, RC extends ReceiveMessagingCallback, SC extends SendMessagingCallback, FC extends Callback> {

    /**
     * The type code, the "ty" of the message JSON.
     */
    String getType();

    /**
     * With a null inline callback, the registered callbacks of the type; otherwise the inline one.
     */
    RC getReceiveCallback(RC inlineCallback);

    SC getSendCallback(SC inlineCallback);

    Class<RC> getReceiveCallbackClass();

    Class<SC> getSendCallbackClass();

    void handleReceive(M message, RC callback) throws Exception;

    void handleSend(M message, M outboxMessage, CallbackContext callbackContext, GalnofenException exception, SC callback);

    M createMessage(MessagingData messagingData, SourceAddress source, TargetAddress target) throws Exception;

    void handleQuery(ArrayList<M> messages, CallbackContext callbackContext, GalnofenException exception, FC callback) throws Exception;

    void handleHistory(MessagingData messagingData);

    void repopulateData();
}
