package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Receives the custom messages that a query found, or the error of the query.
 */
public interface FindCustomMessagesCallback extends Callback {

    void onFindCustomMessages(ArrayList<CustomMessage> messages, CallbackContext callbackContext,
            GalnofenException exception);
}
