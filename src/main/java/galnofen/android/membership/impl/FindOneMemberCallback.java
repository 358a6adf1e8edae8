package galnofen.android.membership.impl;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.membership.Member;

/**
 * Answer of a FindOneMemberCommand: the member, or the error.
 */
public interface FindOneMemberCallback extends Callback {

    void onFindOneMember(Member member, CallbackContext callbackContext, GalnofenException exception);
}
