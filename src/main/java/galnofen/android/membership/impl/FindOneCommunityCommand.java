/*
 * Asks the API for one community by its id. The request carries the id under "communityId", the
 * answer's "community" object becomes a Community, and the outcome goes to the callback's
 * onFindOneCommunity.
 */
package galnofen.android.membership.impl;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.membership.Community;

import org.json.JSONObject;

/**
 * Fetches one community by id ("findOneCommunity").
 */
public class FindOneCommunityCommand extends MembershipCommand<FindOneCommunityCommand, FindOneCommunityCallback, Community> {

    private final String communityId;

    public FindOneCommunityCommand(GalnofenInternal galnofen, String communityId) {
        super(galnofen, FindOneCommunityCallback.class);
        this.communityId = communityId;
    }

    @Override
    protected String getApi() {
        return "findOneCommunity";
    }

    @Override
    protected JSONObject getParams() throws Exception {
        return new JSONObject().put("communityId", communityId);
    }

    @Override
    protected Community getResult(JSONObject result) throws Exception {
        // getJSONObject throws when "community" is absent or not an object, so such an answer ends
        // in an exception rather than a null community.
        return new Community(result.getJSONObject("community"));
    }

    @Override
    protected void onResult(FindOneCommunityCallback callback, Community community, CallbackContext callbackContext,
            GalnofenException exception) {
        callback.onFindOneCommunity(community, callbackContext, exception);
    }
}
