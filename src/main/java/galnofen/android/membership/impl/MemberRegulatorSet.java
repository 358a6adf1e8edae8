/*
 * Resolves members by id, and offers the current member set through onChangeCurrentMember on every
 * execute call. execute gathers candidates, first from the membership store when the network is
 * known to be offline, then the current member. It hands them to the collector in one add, then
 * starts one FindOneMemberCommand for each id the collector still lacks. The nested callback
 * routes each network answer into report or reportError. report upserts into the store and calls
 * the inherited report inside one synchronized block on this instance.
 */
package galnofen.android.membership.impl;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.util.regulator.ApiObjectCacheRegulator;
import galnofen.android.impl.util.regulator.Collector;
import galnofen.android.impl.util.regulator.CollectorListener;
import galnofen.android.membership.ChangeCurrentMemberCallback;
import galnofen.android.membership.Member;

public class MemberRegulatorSet extends ApiObjectCacheRegulator<String, Member> implements UpdateNetworkStatusCallback, ChangeCurrentMemberCallback {

	private NetworkStatus networkStatus;
	private Member currentMember;
	private final MembershipStore membershipStore;
	
	public MemberRegulatorSet(ObjectCache cache, ApiManager apiManager, MembershipStore membershipStore) {
		super(apiManager, cache, Member.class);
		this.membershipStore = membershipStore;
	}
	
	public final void findMemberByMemberId(String memberId, CollectorListener<String, Member> listener) throws Exception {
		ArrayList<String> ids = new ArrayList<String>(1);
		ids.add(memberId);
		this.regulatesApi(ids, listener);
	}
	
	@Override
	public String getKey(Member obj) {
		return obj.getMemberId();
	}

	@Override
	public void onChangeCurrentMember(Member to, CallbackContext callbackContext, GalnofenException exception) {
		this.currentMember = to;
	}

	@Override
	public void execute(ArrayList<String> keysMissing, Collector<String, Member> collector) throws Exception {
		ArrayList<Member> members = new ArrayList<Member>();
		
    	// A null status is treated as online, so the store is skipped until the first status
    	// update arrives.
    	if (networkStatus != null && !networkStatus.isOnline()) {
    		for (String memberId : keysMissing) {
    			Member member = this.membershipStore.getMember(memberId);
    			if (member != null) {
    				members.add(member);
    			}
    		}
    	}
    	
    	// Added even if its id was not requested; the collector receives it along with any store
    	// hits.
    	if (currentMember != null) {
    		members.add(currentMember);
    	}
    	 
    	collector.add(members);
    	 	    	 
    	for (String id : collector.getListOfKeysMissing()) {
    		// Keeping the id in the callback lets reportError name the failed key, since an error
    		// delivers no member.
    		new FindOneMemberCommand(GalnofenInternal.getInstance(), id).setCallback(new InternalFindMemberCallback(this, id)).execute();
    	 }
	}
    
	@Override
	public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
		this.networkStatus = networkStatus;
	}

	@Override
	public void report(Member obj) {
		synchronized(this) {
			this.membershipStore.upsertMember(obj);
			super.report(obj);
		}
	}

	private static class InternalFindMemberCallback implements FindOneMemberCallback {
		private final MemberRegulatorSet memberRegulator;
		private final String id;
		
		private InternalFindMemberCallback(MemberRegulatorSet memberRegulator, String id) {
			this.memberRegulator = memberRegulator;
			this.id = id;
		}
		
		@Override
		public void onFindOneMember(Member member, CallbackContext callbackContext, GalnofenException exception) {
			if (exception == null)
				this.memberRegulator.report(member);
			else 
				this.memberRegulator.reportError(id, exception);
		}
	}
}
