/*
 * Gives every acknowledgment type one shared pair of callback interfaces and forwards received and
 * send results to them unchanged. A subclass adds only its type code and how its acknowledgment
 * object is built. Callback lookups go through the callback center passed to the constructor and
 * kept for the handler's lifetime.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.ReceiveAcknowledgmentCallback;
import galnofen.android.messaging.SendAcknowledgmentCallback;

/**
 * Common part of the acknowledgment handlers: every type hands its acknowledgments to the shared
 * acknowledgment callbacks, looked up in the callback center.
 *
 * @param <A> the acknowledgment type
 * @param <M> the message type acknowledged
 */
public abstract class BaseAcknowledgmentHandler<A extends Acknowledgment, M extends Message>
        implements AcknowledgmentHandler<A, M, ReceiveAcknowledgmentCallback, SendAcknowledgmentCallback> {

    private final CallbackCenter callbackCenter;

    protected BaseAcknowledgmentHandler(CallbackCenter callbackCenter) {
        this.callbackCenter = callbackCenter;
    }

    @Override
    public ReceiveAcknowledgmentCallback getReceiveCallback(
            ReceiveAcknowledgmentCallback inlineCallback) {
        // Looks up the receive callback on the default and system channels; the last argument is
        // true only when no inline callback was given.
        return callbackCenter.getCallbackOnDefaultAndSystemChannel(
                ReceiveAcknowledgmentCallback.class, inlineCallback, inlineCallback == null);
    }

    @Override
    public SendAcknowledgmentCallback getSendCallback(SendAcknowledgmentCallback inlineCallback) {
        return callbackCenter.getCallbackOnDefaultAndSystemChannel(
                SendAcknowledgmentCallback.class, inlineCallback, inlineCallback == null);
    }

    /**
     * Both class getters return the shared interfaces, never a per-type class, so callbacks for
     * every subclass are found under the same two types.
     */
    @Override
    public Class<ReceiveAcknowledgmentCallback> getReceiveCallbackClass() {
        return ReceiveAcknowledgmentCallback.class;
    }

    @Override
    public Class<SendAcknowledgmentCallback> getSendCallbackClass() {
        return SendAcknowledgmentCallback.class;
    }

    @Override
    public void handleReceive(A acknowledgment, ReceiveAcknowledgmentCallback callback)
            throws Exception {
        // An exception thrown by the callback reaches the caller, whereas handleSend declares
        // none.
        callback.onReceiveAcknowledgment(acknowledgment);
    }

    @Override
    public void handleSend(A acknowledgment, A outboxAcknowledgment,
            CallbackContext callbackContext, GalnofenException exception,
            SendAcknowledgmentCallback callback) {
        callback.onSendAcknowledgment(acknowledgment, outboxAcknowledgment, callbackContext,
                exception);
    }
}
