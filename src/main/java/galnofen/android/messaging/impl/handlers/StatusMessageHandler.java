/*
 * Adapts status messages to the shared generic message-handler base, following the same shape as
 * the other handlers. The constructor pairs the receive and send callback classes with an
 * acknowledgment factory made from the supplied status acknowledgment handler and the messaging
 * store. createMessage turns messaging data into a StatusMessage. The receive, query and send
 * hooks only forward their arguments to the matching callback method.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.FindStatusMessagesCallback;
import galnofen.android.messaging.ReceiveStatusMessageCallback;
import galnofen.android.messaging.SendStatusMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.StatusAcknowledgment;
import galnofen.android.messaging.StatusMessage;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class StatusMessageHandler
        extends BaseMessageHandler<StatusMessage, StatusAcknowledgment, ReceiveStatusMessageCallback, SendStatusMessageCallback, FindStatusMessagesCallback> {

    private static final Logger LOGGER = Logger.getLogger(StatusMessageHandler.class);

    /**
     * The store is fetched from messagingContext before super runs, so a null context fails here
     * with NullPointerException.
     */
    public StatusMessageHandler(MessagingContext messagingContext,
            CallbackCenter callbackCenter,
            StatusAcknowledgmentHandler acknowledgmentHandler) {
        super(messagingContext, callbackCenter, ReceiveStatusMessageCallback.class,
                SendStatusMessageCallback.class, new AcknowledgmentFactory<StatusAcknowledgment>(
                        acknowledgmentHandler, messagingContext.getMessagingStore()));
    }

    @Override
    public String getType() {
        // Constant type tag returned for status messages; code that matches handlers by tag
        // depends on this exact value.
        return "n";
    }

    @Override
    public void handleReceive(StatusMessage message, ReceiveStatusMessageCallback cb)
            throws Exception {
        // Pure delegation: exceptions thrown by the callback propagate out of handleReceive.
        cb.onReceiveStatusMessage(message);
    }

    @Override
    public StatusMessage createMessage(MessagingData messagingData, SourceAddress source,
            TargetAddress target)
            throws Exception {
        // The message gets the whole JSON of the messaging data; unlike the bundle handler,
        // nothing in the body is read or checked here.
        return new StatusMessage(messagingData.toJson(), source, target,
                acknowledgmentFactory);
    }

    @Override
    public void handleQuery(ArrayList<StatusMessage> list, CallbackContext callbackContext, GalnofenException exception, FindStatusMessagesCallback callback)
            throws Exception {
        // Results and error arrive together: the callback gets the list and the exception as
        // given, either of which may be null.
        callback.onFindStatusMessages(list, callbackContext, exception);
    }

    @Override
    public void handleSend(StatusMessage message,
            StatusMessage outboxMessage,
            CallbackContext callbackContext, GalnofenException exception,
            SendStatusMessageCallback notificationMessageCallback) {
        // The send hook takes both the sent message and its outbox copy and forwards both, with
        // context and exception, in the same order.
        notificationMessageCallback.onSendStatusMessage(message, outboxMessage, callbackContext, exception);
    }

}
