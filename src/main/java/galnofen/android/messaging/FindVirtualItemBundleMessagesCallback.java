package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Receives the virtual item bundle messages that a query found, or the error of the query.
 */
public interface FindVirtualItemBundleMessagesCallback extends Callback {

    void onFindVirtualItemBundleMessages(ArrayList<VirtualItemBundleMessage> messages,
            CallbackContext callbackContext, GalnofenException exception);
}
