package galnofen.android.messaging.impl.handlers;

import galnofen.android.Callback;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.impl.MessageHandler;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;
import galnofen.android.messaging.impl.SendMessagingCallback;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

/**
 * Common part of the message handlers: the callbacks of the type, looked up in the callback center,
 * and the acknowledgment factory given to every message that the handler builds.
 *
 * @param <M> the message type
 * @param <A> its acknowledgment type
 * @param <RC> its receive callback
 * @param <SC> its send callback
 * @param <FC> its find (query) callback
 */
public abstract class BaseMessageHandler<M extends Message, A extends Acknowledgment, RC extends ReceiveMessagingCallback, SC extends SendMessagingCallback, FC extends Callback>
        implements MessageHandler<M, RC, SC, FC> {

    private final CallbackCenter callbackCenter;
    private final Class<RC> receiveCallbackClass;
    private final Class<SC> sendCallbackClass;
    protected final AcknowledgmentFactory<A> acknowledgmentFactory;

    protected BaseMessageHandler(MessagingContext messagingContext, CallbackCenter callbackCenter,
            Class<RC> receiveCallbackClass, Class<SC> sendCallbackClass,
            AcknowledgmentFactory<A> acknowledgmentFactory) {
        this.callbackCenter = callbackCenter;
        this.receiveCallbackClass = receiveCallbackClass;
        this.sendCallbackClass = sendCallbackClass;
        this.acknowledgmentFactory = acknowledgmentFactory;
    }

    @Override
    public RC getReceiveCallback(RC inlineCallback) {
        return callbackCenter.getCallbackOnDefaultAndSystemChannel(receiveCallbackClass,
                inlineCallback, inlineCallback == null);
    }

    @Override
    public SC getSendCallback(SC inlineCallback) {
        return callbackCenter.getCallbackOnDefaultAndSystemChannel(sendCallbackClass,
                inlineCallback, inlineCallback == null);
    }

    @Override
    public Class<RC> getReceiveCallbackClass() {
        return receiveCallbackClass;
    }

    @Override
    public Class<SC> getSendCallbackClass() {
        return sendCallbackClass;
    }

    /**
     * Nothing to add: the outbox record that the caller stored before this call is the sent
     * message's history entry.
     */
    @Override
    public void handleHistory(MessagingData messagingData) {
    }

    /**
     * Nothing to reload: a handler keeps no data of its own, the messaging store holds it all.
     */
    @Override
    public void repopulateData() {
    }
}
