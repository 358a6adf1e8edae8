package galnofen.android.membership.impl;

import galnofen.android.impl.services.Store;
import galnofen.android.membership.Community;
import galnofen.android.membership.Member;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the members and communities last fetched, as JSON in the Store, so that they can be
 * answered offline.
 */
public class MembershipStore {

    private static final String MEMBER_PREFIX = "membership.member.";
    private static final String COMMUNITY_PREFIX = "membership.community.";

    private final Store store;

    public MembershipStore(Store store) {
        this.store = store;
    }

    /**
     * Null for a member never stored.
     */
    public Member getMember(String memberId) throws JSONException {
        String json = store.get(MEMBER_PREFIX + memberId);
        return json == null ? null : new Member(new JSONObject(json));
    }

    public void upsertMember(Member member) {
        store.put(MEMBER_PREFIX + member.getMemberId(), member.toJson().toString());
    }

    /**
     * Null for a community never stored.
     */
    public Community getCommunity(String communityId) throws JSONException {
        String json = store.get(COMMUNITY_PREFIX + communityId);
        return json == null ? null : new Community(new JSONObject(json));
    }

    public void upsertCommunity(Community community) {
        store.put(COMMUNITY_PREFIX + community.getCommunityId(), community.toJson().toString());
    }
}
