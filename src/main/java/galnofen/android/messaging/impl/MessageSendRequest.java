package galnofen.android.messaging.impl;

import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;

/**
 * A message being sent, kept under its outbox id until the send is answered.
 *
 * @param <T> the outbox copy
 */
public class MessageSendRequest<T> {

    private final MessagingDataBuilder messagingDataBuilder;
    private final CallbackContext callbackContext;
    private final SourceAddress sourceAddress;
    private final TargetAddress targetAddress;
    private final AtomicBoolean processing = new AtomicBoolean();
    private T outboxMessage;

    public MessageSendRequest(MessagingDataBuilder messagingDataBuilder, CallbackContext callbackContext,
            GalnofenException sendException, SourceAddress sourceAddress, TargetAddress targetAddress) {
        this.messagingDataBuilder = messagingDataBuilder;
        this.callbackContext = callbackContext;
        this.sourceAddress = sourceAddress;
        this.targetAddress = targetAddress;
    }

    public MessagingDataBuilder getMessagingDataBuilder() {
        return messagingDataBuilder;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public SourceAddress getSourceAddress() {
        return sourceAddress;
    }

    public TargetAddress getTargetAddress() {
        return targetAddress;
    }

    public void setOutboxMessage(T outboxMessage) {
        this.outboxMessage = outboxMessage;
    }

    protected T getOutboxMessage() {
        return outboxMessage;
    }

    /**
     * The "oid" of the outbox copy.
     */
    public String getOutboxId() {
        return messagingDataBuilder.getOutboxId();
    }

    /**
     * True only the first time, so that one route handles the answer.
     */
    public boolean isNotProcessing() {
        return processing.compareAndSet(false, true);
    }
}
