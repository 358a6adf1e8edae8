package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Receives the chat messages that a query found, or the error of the query.
 */
public interface FindChatMessagesCallback extends Callback {

    void onFindChatMessages(ArrayList<ChatMessage> messages, CallbackContext callbackContext,
            GalnofenException exception);
}
