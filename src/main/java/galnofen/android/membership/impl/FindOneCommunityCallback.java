package galnofen.android.membership.impl;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.membership.Community;

/**
 * Answer of a FindOneCommunityCommand: the community, or the error.
 */
public interface FindOneCommunityCallback extends Callback {

    void onFindOneCommunity(Community community, CallbackContext callbackContext, GalnofenException exception);
}
