package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Receives the custom request messages that a query found, or the error of the query.
 */
public interface FindCustomRequestMessagesCallback extends Callback {

    void onFindCustomRequestMessages(ArrayList<CustomRequestMessage> messages,
            CallbackContext callbackContext, GalnofenException exception);
}
