package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Receives the community activity messages that a query found, or the error of the query.
 */
public interface FindCommunityActivityMessagesCallback extends Callback {

    void onFindCommunityActivityMessages(ArrayList<CommunityActivityMessage> messages,
            CallbackContext callbackContext, GalnofenException exception);
}
