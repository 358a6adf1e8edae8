package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Receives the status messages that a query found, or the error of the query.
 */
public interface FindStatusMessagesCallback extends Callback {

    void onFindStatusMessages(ArrayList<StatusMessage> messages, CallbackContext callbackContext,
            GalnofenException exception);
}
