package galnofen.android.messaging.impl.assembler;

import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.impl.MessagingStore;
import galnofen.android.messaging.impl.handlers.AcknowledgmentHandler;

/**
 * Given to each message of a type: the acknowledgment handler of that type and the messaging
 * store that its acknowledgments go to.
 */
public class AcknowledgmentFactory<A extends Acknowledgment> {

    private final AcknowledgmentHandler<A, ?, ?, ?> acknowledgmentHandler;
    private final MessagingStore messagingStore;

    public AcknowledgmentFactory(AcknowledgmentHandler<A, ?, ?, ?> acknowledgmentHandler,
            MessagingStore messagingStore) {
        this.acknowledgmentHandler = acknowledgmentHandler;
        this.messagingStore = messagingStore;
    }
}
