/*
 * Turns stored acknowledgment data into an Acknowledgment by pairing it with the message it refers
 * to and asking the acknowledgment handler to build it. A caller that already holds the message
 * skips message assembly; otherwise a MessageAssembler built from the referenced message's data
 * supplies the message asynchronously. Every outcome, including a handler error or a null result,
 * reaches the listener instead of being thrown.
 */
package galnofen.android.messaging.impl.assembler;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.impl.AddressFactoryRegistry;
import galnofen.android.messaging.impl.MessageHandler;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.handlers.AcknowledgmentHandler;

/**
 * Builds an Acknowledgment from its data and the message it acknowledges: the message given, or
 * the one assembled from the referenced message's data.
 */
public class AcknowledgmentAssembler {

    private final MessagingData acknowledgmentData;
    private final Message message;
    private final MessageAssembler messageAssembler;
    private final AcknowledgmentHandler<?, ? super Message, ?, ?> acknowledgmentHandler;

    public AcknowledgmentAssembler(MessagingData acknowledgmentData, Message message,
            AcknowledgmentHandler<?, ? super Message, ?, ?> acknowledgmentHandler) {
        // Only the message is kept and no MessageAssembler exists, which is why assemble must
        // check for the message first.
        this(acknowledgmentData, message, null, acknowledgmentHandler);
    }

    public AcknowledgmentAssembler(MessagingData acknowledgmentData, MessagingData referencedMessageData,
            AddressFactoryRegistry addressFactoryRegistry, MessageHandler<?, ?, ?, ?> messageHandler,
            AppRegulator appRegulator, AcknowledgmentHandler<?, ? super Message, ?, ?> acknowledgmentHandler) {
        // The MessageAssembler is only built here; it does no work until assemble runs.
        this(acknowledgmentData, null, new MessageAssembler(referencedMessageData, addressFactoryRegistry,
                messageHandler, appRegulator), acknowledgmentHandler);
    }

    private AcknowledgmentAssembler(MessagingData acknowledgmentData, Message message,
            MessageAssembler messageAssembler,
            AcknowledgmentHandler<?, ? super Message, ?, ?> acknowledgmentHandler) {
        this.acknowledgmentData = acknowledgmentData;
        this.message = message;
        this.messageAssembler = messageAssembler;
        this.acknowledgmentHandler = acknowledgmentHandler;
    }

    /**
     * The listener gets the acknowledgment, or the error, once.
     */
    public void assemble(Timer timer, long timeout, TimeUnit timeUnit,
            final CompleteListener<Acknowledgment, Exception> listener) {
        // With a message at hand, the listener is called before assemble returns, and the timer
        // and timeout go unused.
        if (message != null) {
            createAcknowledgment(message, listener);
            return;
        }
        messageAssembler.assemble(timer, timeout, timeUnit, new CompleteListener<Message, Exception>() {
            @Override
            public void onComplete(Message assembled, Exception error) {
                // A failed message assembly is passed on unchanged, and the acknowledgment handler
                // is never called.
                if (error != null) {
                    listener.onComplete(null, error);
                } else {
                    createAcknowledgment(assembled, listener);
                }
            }
        });
    }

    private void createAcknowledgment(Message related, CompleteListener<Acknowledgment, Exception> listener) {
        Acknowledgment acknowledgment;
        try {
            acknowledgment = acknowledgmentHandler.createAcknowledgment(acknowledgmentData, related);
            // A null from the handler becomes a MessageException, so the listener always gets
            // either an acknowledgment or an error.
            if (acknowledgment == null) {
                throw ExceptionManager.newException(MessageException.class,
                        "Acknowledgment " + acknowledgmentData.getMessageId() + " could not be created.");
            }
        } catch (Exception e) {
            listener.onComplete(null, e);
            return;
        }
        // The success call sits outside the try, so an exception thrown by the listener itself is
        // not reported back to it as a failure.
        listener.onComplete(acknowledgment, null);
    }
}
