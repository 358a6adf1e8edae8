/*
 * Turns a list of stored message data into messages by starting one single-message assembler per
 * entry at once, each given the handler registered for its entry's type. Results arrive through
 * callbacks in any order. A shared array keeps them in data order, a counter tracks how many are
 * still outstanding, and an atomic slot holds one error. The completion that brings the counter to
 * zero calls the caller's listener.
 */
package galnofen.android.messaging.impl.assembler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.impl.AddressFactoryRegistry;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.MessagingHandlerRegistry;

/**
 * Assembles several messages, each with the handler of its type. Null data is skipped.
 */
public class MultipleMessageAssembler {

    private final ArrayList<MessagingData> messagingData = new ArrayList<MessagingData>();
    private final AddressFactoryRegistry addressFactoryRegistry;
    private final MessagingHandlerRegistry messagingHandlerRegistry;
    private final AppRegulator appRegulator;

    /**
     * Copies the non-null entries into this object's own list, so later changes to the caller's
     * list have no effect here. Indexes in assemble refer to this filtered list.
     */
    public MultipleMessageAssembler(ArrayList<MessagingData> messagingData,
            AddressFactoryRegistry addressFactoryRegistry, MessagingHandlerRegistry messagingHandlerRegistry,
            AppRegulator appRegulator) {
        for (MessagingData data : messagingData) {
            if (data != null) {
                this.messagingData.add(data);
            }
        }
        this.addressFactoryRegistry = addressFactoryRegistry;
        this.messagingHandlerRegistry = messagingHandlerRegistry;
        this.appRegulator = appRegulator;
    }

    /**
     * Once all are done, the listener gets the messages that assembled, in the order of their
     * data, and the first error, if any.
     */
    public void assemble(Timer timer, long timeout, TimeUnit timeUnit,
            final CompleteListener<ArrayList<Message>, Exception> listener) {
        // One slot per data entry, so each result lands at its data's position whatever order the
        // entries finish in.
        final Message[] messages = new Message[messagingData.size()];
        final AtomicInteger pending = new AtomicInteger(messages.length);
        final AtomicReference<Exception> firstError = new AtomicReference<Exception>();
        // Without this return the counter would start at zero, no completion would decrement it,
        // and the listener would never be called. Here the listener is called at once, on the
        // caller's thread, with an empty list and no error.
        if (messages.length == 0) {
            listener.onComplete(new ArrayList<Message>(), null);
            return;
        }
        for (int i = 0; i < messages.length; i++) {
            final int index = i;
            MessagingData data = messagingData.get(i);
            new MessageAssembler(data, addressFactoryRegistry,
                    messagingHandlerRegistry.getMessageHandler(data.getType()), appRegulator).assemble(timer,
                    timeout, timeUnit, new CompleteListener<Message, Exception>() {
                        @Override
                        public void onComplete(Message message, Exception error) {
                            messages[index] = message;
                            if (error != null) {
                                // Keeps the error of the failure that completes first, not the one
                                // with the lowest index, and drops later ones. For data [a, b, c]
                                // where c fails before b, the listener gets c's error.
                                firstError.compareAndSet(null, error);
                            }
                            // The counter orders the writes above before the last one's read.
                            if (pending.decrementAndGet() == 0) {
                                ArrayList<Message> assembled = new ArrayList<Message>();
                                // An entry that failed may leave its slot null and is left out.
                                // With three entries where the second fails, slots [m0, null, m2]
                                // yield [m0, m2].
                                for (Message each : messages) {
                                    if (each != null) {
                                        assembled.add(each);
                                    }
                                }
                                listener.onComplete(assembled, firstError.get());
                            }
                        }
                    });
        }
    }
}
