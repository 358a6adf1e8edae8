/*
 * Adapts friend-request messages to the shared generic message-handler base. The constructor gives
 * the base both callback classes and an acknowledgment factory built from the supplied
 * acknowledgment handler and the messaging store. createMessage wraps incoming messaging data as a
 * FriendRequestMessage. The receive, query and send hooks each pass their arguments straight to
 * one method of the matching callback. No state is kept here beyond an unused logger.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.FindFriendRequestMessagesCallback;
import galnofen.android.messaging.FriendRequestAcknowledgment;
import galnofen.android.messaging.FriendRequestMessage;
import galnofen.android.messaging.ReceiveFriendRequestMessageCallback;
import galnofen.android.messaging.SendFriendRequestMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class FriendRequestMessageHandler extends
        BaseMessageHandler<FriendRequestMessage, FriendRequestAcknowledgment, ReceiveFriendRequestMessageCallback, SendFriendRequestMessageCallback, FindFriendRequestMessagesCallback> {

    private static final Logger LOGGER = Logger
            .getLogger(FriendRequestMessageHandler.class);

    /**
     * messagingContext must not be null, because getMessagingStore is called on it while the super
     * arguments are built, before the base constructor runs.
     */
    public FriendRequestMessageHandler(MessagingContext messagingContext,
            CallbackCenter callbackCenter,
            FriendRequestAcknowledgmentHandler acknowledgmentHandler) {
        super(messagingContext, callbackCenter, ReceiveFriendRequestMessageCallback.class,
                SendFriendRequestMessageCallback.class, new AcknowledgmentFactory<FriendRequestAcknowledgment>(
                        acknowledgmentHandler, messagingContext.getMessagingStore()));
    }

    @Override
    public String getType() {
        // Constant type tag for this handler; any code that compares handler tags depends on this
        // exact string.
        return "rqf";
    }

    @Override
    public void handleReceive(FriendRequestMessage message,
            ReceiveFriendRequestMessageCallback cb) throws Exception {
        // Straight delegation: a null callback throws NullPointerException here, and whatever the
        // callback throws propagates to the caller.
        cb.onReceiveFriendRequestMessage(message);
    }

    @Override
    public FriendRequestMessage createMessage(MessagingData messagingData,
            SourceAddress source, TargetAddress target)
            throws Exception {
        // No parsing or validation happens here: the message keeps the full JSON of the messaging
        // data together with both addresses and the inherited acknowledgmentFactory.
        return new FriendRequestMessage(messagingData.toJson(), source, target,
                acknowledgmentFactory);
    }

    @Override
    public void handleQuery(ArrayList<FriendRequestMessage> list, CallbackContext callbackContext,
            GalnofenException exception, FindFriendRequestMessagesCallback callback) throws Exception {
        // List, context and exception are forwarded unchanged, so the callback sees a null list or
        // a null exception exactly as the caller passed it.
        callback.onFindFriendRequestMessage(list, callbackContext, exception);
    }

    @Override
    public void handleSend(FriendRequestMessage message,
            FriendRequestMessage outboxMessage,
            CallbackContext callbackContext, GalnofenException exception,
            SendFriendRequestMessageCallback friendRequestMessageCallback) {
        friendRequestMessageCallback.onSendFriendRequestMessage(message, outboxMessage, callbackContext, exception);
    }

}
