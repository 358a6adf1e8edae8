package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Receives the friend request messages that a query found, or the error of the query.
 */
public interface FindFriendRequestMessagesCallback extends Callback {

    void onFindFriendRequestMessage(ArrayList<FriendRequestMessage> messages,
            CallbackContext callbackContext, GalnofenException exception);
}
