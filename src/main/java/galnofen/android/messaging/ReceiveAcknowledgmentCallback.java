package galnofen.android.messaging;

import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * Receives the acknowledgments of every message type.
 */
public interface ReceiveAcknowledgmentCallback extends ReceiveMessagingCallback {

    void onReceiveAcknowledgment(Acknowledgment acknowledgment);
}
