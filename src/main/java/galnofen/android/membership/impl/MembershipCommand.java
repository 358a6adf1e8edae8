/*
 * Base for membership commands: the constructor resolves the object cache and, when it loads, the
 * membership module. The helpers let subclasses fetch the current member, or store members and
 * communities so that their storage key travels in the command's cargo JSON. The generic overrides
 * only delegate to Command, returning the concrete command type E so calls like setCallback can be
 * chained. setCallbackContext also binds the context into the same cargo before the base records
 * it.
 */
package galnofen.android.membership.impl;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.impl.Command;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.storage.Key;
import galnofen.android.impl.modules.MembershipModule;
import galnofen.android.impl.util.Logger;
import galnofen.android.membership.Community;
import galnofen.android.membership.CurrentMemberNotFoundException;
import galnofen.android.membership.Member;
import galnofen.android.membership.Members;

import org.json.JSONObject;

public abstract class MembershipCommand<E extends Command, C extends Callback, R> extends Command<E, C, R> {

	private final static Logger LOGGER = new Logger(MembershipCommand.class);

	protected final ObjectCache objectCache;
	protected MembershipModule membershipModule;

	protected MembershipCommand(GalnofenInternal galnofen, Class<C> callbackClass) {
		super(galnofen, callbackClass);
		
		objectCache = galnofen.getGalnofenServices().getObjectCache();
		
		// A failed module load is only logged, leaving membershipModule null; the bind helpers
		// dereference it, so they need the module to have loaded.
		try {
			this.membershipModule = galnofen.getModule(MembershipModule.class);
		} catch (Exception e) {
			LOGGER.d("MembershipModule could not be loaded.", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public E setCallback(C callback) {
		return super.setCallback(callback);
	}

	@SuppressWarnings("unchecked")
	@Override
	public C getCallback() {
		return super.getCallback();
	}

	@SuppressWarnings("unchecked")
	@Override
	public E setInvokeAllCallbacks(boolean invokeAllCallbacks) {
		return super.setInvokeAllCallbacks(invokeAllCallbacks);
	}

	@Override
	public boolean isInvokeAllCallbacks() {
		return super.isInvokeAllCallbacks();
	}

	@SuppressWarnings("unchecked")
	@Override
	public E setCallbackContext(CallbackContext callbackContext) {
		try {
			// Binding errors are logged and swallowed, so the base still records the context.
			CallbackContext.bindToCargo(this.cargo, callbackContext);
		} catch (Exception e) {
			LOGGER.d(e);
		}
		return super.setCallbackContext(callbackContext);
	}

	protected CallbackCenter getCallbackCenter() {
		return this.callbackCenter;
	}
	
	protected ApiManager getApiManager() {
		return this.galnofen.getGalnofenServices().getApiManager();
	}	

	protected final Member getCurrentMemberOrThrow() throws CurrentMemberNotFoundException {
		Member currentMember = Members.getCurrent();
		// When Members.getCurrent returns null, a CurrentMemberNotFoundException built by
		// ExceptionManager is thrown instead, so callers never receive a null member.
		if (currentMember == null) {
			throw ExceptionManager.newException(CurrentMemberNotFoundException.class);
		}
		return currentMember;
	}

	protected JSONObject bindCommunityToCargo(Community community) throws Exception {
		ArrayList<Community> list = new ArrayList<Community>();
		list.add(community);
		// Storage takes lists, so the single community is wrapped in a one-element list; the
		// returned key, not the community, goes into the cargo.
		Key storageKey = this.membershipModule.getCommunityListStorage().put(list);
		storageKey.bindKeyToCargo(this.cargo);
		return this.cargo;
	}

	protected JSONObject bindMemberToCargo(Member member) throws Exception {
		ArrayList<Member> members = new ArrayList<Member>();
		members.add(member);
		return bindMembersToCargo(members);
	}	

	protected JSONObject bindMembersToCargo(ArrayList<Member> list) throws Exception {
		Key storageKey = this.membershipModule.getMemberListStorage().put(list);
		storageKey.bindKeyToCargo(this.cargo);
		// Returns the command's own cargo object, now carrying the key, not a copy.
		return this.cargo;
	}	

}
