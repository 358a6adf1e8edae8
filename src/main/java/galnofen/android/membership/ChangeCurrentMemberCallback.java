package galnofen.android.membership;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Told when the current member changes; a null member means there is none any more.
 */
public interface ChangeCurrentMemberCallback extends Callback {

    void onChangeCurrentMember(Member member, CallbackContext callbackContext, GalnofenException exception);
}
