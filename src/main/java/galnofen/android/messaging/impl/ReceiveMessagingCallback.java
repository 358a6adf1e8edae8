package galnofen.android.messaging.impl;

import galnofen.android.Callback;

/**
 * Base of the callbacks that receive messages and acknowledgments.
 */
public interface ReceiveMessagingCallback extends Callback {
}
