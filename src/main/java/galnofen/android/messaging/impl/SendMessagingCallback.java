package galnofen.android.messaging.impl;

import galnofen.android.Callback;

/**
 * Base of the callbacks that hear the outcome of sending messages and acknowledgments.
 */
public interface SendMessagingCallback extends Callback {
}
