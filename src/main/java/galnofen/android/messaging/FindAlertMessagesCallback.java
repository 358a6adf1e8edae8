package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Receives the alert messages that a query found, or the error of the query.
 */
public interface FindAlertMessagesCallback extends Callback {

    void onFindAlertMessages(ArrayList<AlertMessage> messages, CallbackContext callbackContext,
            GalnofenException exception);
}
