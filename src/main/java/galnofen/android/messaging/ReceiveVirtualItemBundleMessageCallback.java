package galnofen.android.messaging;

import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * Receives the virtual item bundle messages.
 */
public interface ReceiveVirtualItemBundleMessageCallback extends ReceiveMessagingCallback {

    void onReceiveVirtualItemBundleMessage(VirtualItemBundleMessage message);
}
