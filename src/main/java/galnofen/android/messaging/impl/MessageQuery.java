package galnofen.android.messaging.impl;

import galnofen.android.CallbackContext;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.messaging.MessageException;

/**
 * A search of the stored messages of one type, or of all types with "unknown", for the current
 * member.
 */
public class MessageQuery {

    private final String messageType;
    private final CallbackContext callbackContext;
    private MessagingEventContext messagingEventContext;

    public MessageQuery(String messageType, CallbackContext callbackContext) {
        this.messageType = messageType;
        this.callbackContext = callbackContext;
    }

    public void setMessageEventContext(MessagingEventContext messagingEventContext) {
        this.messagingEventContext = messagingEventContext;
    }

    public MessagingEventContext getMessageEventContext() {
        return messagingEventContext;
    }

    /**
     * Why the query cannot run in its event context; null when it can.
     */
    public MessageException getException() {
        if (messagingEventContext.getMemberId() == null) {
            return ExceptionManager.newException(MessageException.class, "Current member not found.");
        }
        return null;
    }

    public String getMessageType() {
        return messageType;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }
}
