package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Receives the custom response messages that a query found, or the error of the query.
 */
public interface FindCustomResponseMessagesCallback extends Callback {

    void onFindCustomResponseMessages(ArrayList<CustomResponseMessage> messages,
            CallbackContext callbackContext, GalnofenException exception);
}
