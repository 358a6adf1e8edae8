/*
 * Builds and holds the membership pieces. The constructor registers the current-member exception
 * code, wraps the shared Store in one MembershipStore, and gives it, with the object cache and API
 * manager, to the three regulators. The module also owns two take-once storages for member and
 * community lists, and the current member. setCurrentMember keeps the current member in step with
 * the "memberId" modvar and announces changes to listeners.
 */
package galnofen.android.impl.modules;

import java.util.ArrayList;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.storage.Storage;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.vars.ModvarsManager;
import galnofen.android.membership.ChangeCurrentMemberCallback;
import galnofen.android.membership.Community;
import galnofen.android.membership.CurrentMemberNotFoundException;
import galnofen.android.membership.Member;
import galnofen.android.membership.impl.CommunityRegulator;
import galnofen.android.membership.impl.MemberRegulator;
import galnofen.android.membership.impl.MemberRegulatorSet;
import galnofen.android.membership.impl.MembershipStore;

/**
 * The membership part: its regulators over one MembershipStore, the storages that membership
 * commands bind their lists into, and the current member.
 */
public class MembershipModule {

    private final ModvarsManager modvarsManager;
    private final CallbackCenter callbackCenter;
    private final MemberRegulator memberRegulator;
    private final MemberRegulatorSet memberRegulatorSet;
    private final CommunityRegulator communityRegulator;
    /**
     * Each list put here is taken back once by its key, which a command binds into its cargo under
     * "memberList" or "communityList".
     */
    private final Storage<ArrayList<Member>> memberListStorage = new Storage<ArrayList<Member>>("memberList");
    private final Storage<ArrayList<Community>> communityListStorage = new Storage<ArrayList<Community>>("communityList");
    /**
     * Volatile, so a member set on one thread is seen by getCurrentMember on another; it is null
     * until setCurrentMember is called.
     */
    private volatile Member currentMember;

    public MembershipModule(ObjectCache objectCache, ApiManager apiManager, Store store, ModvarsManager modvarsManager,
            CallbackCenter callbackCenter) {
        ExceptionManager.register("MEMBERSHIP.CURRENT_MEMBER", "Current member not found.",
                CurrentMemberNotFoundException.class);
        this.modvarsManager = modvarsManager;
        this.callbackCenter = callbackCenter;
        // All three regulators share this one MembershipStore, so each sees what the others store.
        MembershipStore membershipStore = new MembershipStore(store);
        this.memberRegulator = new MemberRegulator(objectCache, apiManager, membershipStore);
        this.memberRegulatorSet = new MemberRegulatorSet(objectCache, apiManager, membershipStore);
        this.communityRegulator = new CommunityRegulator(objectCache, apiManager, membershipStore);
    }

    public MemberRegulator getMemberRegulator() {
        return memberRegulator;
    }

    public MemberRegulatorSet getMemberRegulatorSet() {
        return memberRegulatorSet;
    }

    public CommunityRegulator getCommunityRegulator() {
        return communityRegulator;
    }

    public Storage<ArrayList<Member>> getMemberListStorage() {
        return memberListStorage;
    }

    public Storage<ArrayList<Community>> getCommunityListStorage() {
        return communityListStorage;
    }

    public Member getCurrentMember() {
        return currentMember;
    }

    /**
     * Keeps the member, puts its id into the modvars under "memberId" (null removes it) and tells
     * every ChangeCurrentMemberCallback.
     */
    public void setCurrentMember(Member member) {
        // The field is set before the modvar and the callbacks, so a listener that calls
        // getCurrentMember already sees the new member.
        currentMember = member;
        modvarsManager.put("memberId", member == null ? null : member.getMemberId());
        callbackCenter.getCallbackOnSystemAndDefaultChannel(ChangeCurrentMemberCallback.class)
                .onChangeCurrentMember(member, null, null);
    }
}
