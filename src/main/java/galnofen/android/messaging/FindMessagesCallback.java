package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Gets the stored messages of every type that a query of type "unknown" found.
 */
public interface FindMessagesCallback extends Callback {

    void onFindMessages(ArrayList<Message> messages, CallbackContext callbackContext, GalnofenException exception);
}
