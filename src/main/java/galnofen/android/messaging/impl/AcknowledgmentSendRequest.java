package galnofen.android.messaging.impl;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.TargetAddress;

/**
 * An acknowledgment being sent by the current member to the source of the related message.
 *
 * @param <M> the message type acknowledged
 */
public class AcknowledgmentSendRequest<M extends Message> extends MessageSendRequest<Acknowledgment<M>> {

    private final M relatedMessage;

    /**
     * The source is null when there is no current member.
     */
    public AcknowledgmentSendRequest(MessagingDataBuilder messagingDataBuilder, M relatedMessage,
            MessagingEventContext messagingEventContext, CallbackContext callbackContext,
            GalnofenException sendException, AddressFactoryRegistry addressFactoryRegistry) {
        super(messagingDataBuilder, callbackContext, sendException,
                addressFactoryRegistry.get(MessageManager.SYNC_MESSAGES_USERTYPE_MEMBER)
                        .createCurrentUserSourceAddress(messagingEventContext),
                (TargetAddress) relatedMessage.getSource());
        this.relatedMessage = relatedMessage;
        messagingDataBuilder.setReferencedMessageId(relatedMessage.getMessageId());
    }

    public M getRelatedMessage() {
        return relatedMessage;
    }

    public void setOutboxAck(Acknowledgment<M> outboxAck) {
        setOutboxMessage(outboxAck);
    }

    public Acknowledgment<M> getOutboxAck() {
        return getOutboxMessage();
    }
}
