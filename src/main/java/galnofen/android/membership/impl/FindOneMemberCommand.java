/*
 * Asks the API for one member by its id. The request carries the id under "memberId", the answer's
 * "member" object becomes a Member, and the outcome goes to the callback's onFindOneMember.
 */
package galnofen.android.membership.impl;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.membership.Member;

import org.json.JSONObject;

/**
 * Fetches one member by id ("findOneMember").
 */
public class FindOneMemberCommand extends MembershipCommand<FindOneMemberCommand, FindOneMemberCallback, Member> {

    private final String memberId;

    public FindOneMemberCommand(GalnofenInternal galnofen, String memberId) {
        super(galnofen, FindOneMemberCallback.class);
        this.memberId = memberId;
    }

    @Override
    protected String getApi() {
        return "findOneMember";
    }

    @Override
    protected JSONObject getParams() throws Exception {
        return new JSONObject().put("memberId", memberId);
    }

    @Override
    protected Member getResult(JSONObject result) throws Exception {
        // getJSONObject throws when "member" is missing or not an object, so such an answer fails
        // rather than yielding a null member.
        return new Member(result.getJSONObject("member"));
    }

    @Override
    protected void onResult(FindOneMemberCallback callback, Member member, CallbackContext callbackContext,
            GalnofenException exception) {
        callback.onFindOneMember(member, callbackContext, exception);
    }
}
