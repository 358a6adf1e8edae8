/*
 * Looks up members by id, and offers the member last passed to onChangeCurrentMember on every
 * execute call. Members are read from the membership store only when the network is known to be
 * offline. These local members, plus the current member, go to the inherited list report rather
 * than straight to the collector. Each id the collector still lacks then gets its own
 * FindOneMemberCommand. Network results return through the nested callback, and report upserts
 * every member into the store before the inherited report.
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

public class MemberRegulator extends ApiObjectCacheRegulator<String, Member> implements UpdateNetworkStatusCallback, ChangeCurrentMemberCallback {

	private NetworkStatus networkStatus;
	private Member currentMember;
	private final MembershipStore membershipStore;

	public MemberRegulator(ObjectCache cache, ApiManager apiManager, MembershipStore membershipStore) {
		super(apiManager, cache, Member.class);
		this.membershipStore = membershipStore;
	}

	public final void findMemberByMemberId(String memberId, CollectorListener<String, Member> listener) throws Exception {
		ArrayList<String> ids = new ArrayList<String>(1);
		ids.add(memberId);
		regulatesApi(ids, listener);
	}

	@Override
	public String getKey(Member obj) {
		return obj.getMemberId();
	}

	@Override
	public void onChangeCurrentMember(Member to, CallbackContext callbackContext, GalnofenException exception) {
		// Also runs with a null member, which clears the held current member; the exception
		// argument is ignored.
		currentMember = to;
	}

	@Override
	public void execute(ArrayList<String> list, Collector<String, Member> collector) throws Exception {
		ArrayList<Member> members = new ArrayList<Member>();

		// A null network status counts as online, so with no status yet the store is skipped and
		// each id left missing goes to its own command.
		if (networkStatus != null && !networkStatus.isOnline()) {
			for (String memberId : list) {
				Member member = this.membershipStore.getMember(memberId);
				if (member != null) {
					members.add(member);
				}
			}
		}

		// The current member is added even when its id was not requested; for example, asking for
		// id "b" while "a" is current still reports "a".
		if (currentMember != null) {
			members.add(currentMember);
		}

		this.report(members);

		for (String id : collector.getListOfKeysMissing())
			new FindOneMemberCommand(GalnofenInternal.getInstance(), id).setCallback(new InternalFindMemberCallback(this, id)).execute();
	}

	@Override
	public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
		this.networkStatus = networkStatus;
	}

	@Override
	public synchronized void report(Member obj) {
		this.membershipStore.upsertMember(obj);
		super.report(obj);
	}

	private static class InternalFindMemberCallback implements FindOneMemberCallback {
		private final MemberRegulator memberRegulator;
		private final String id;

		private InternalFindMemberCallback(MemberRegulator memberRegulator, String id) {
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
