/*
 * Looks up communities by id: execute fills the collector from the local membership store while
 * the network is known to be offline, then starts one FindOneCommunityCommand for each id the
 * collector still lacks. Results come back through the nested callback into report or reportError,
 * and report upserts each community into the store first. Besides the store, the only state
 * execute reads is the network status that onUpdateNetworkStatus pushes in.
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
import galnofen.android.membership.Community;

public class CommunityRegulator extends ApiObjectCacheRegulator<String, Community> implements UpdateNetworkStatusCallback {

	private NetworkStatus networkStatus;
	private final MembershipStore membershipStore;

	public CommunityRegulator(ObjectCache objectCache, ApiManager apiManager, MembershipStore membershipStore) {
        super(apiManager, objectCache, Community.class);
        this.membershipStore = membershipStore;
    }
        
    @Override
    public String getKey(Community obj) {
        return obj.getCommunityId();
    }

    /**
     * Wraps the one id in a single-element list so the lookup goes through the same list-based
     * path as batched requests.
     */
    public void findCommunitiesByCommunityId(String communityId, CollectorListener<String, Community> listener) throws Exception {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(communityId);
        regulatesApi(ids, listener);
    }

    @Override
    protected void execute(ArrayList<String> list, Collector<String, Community> collector) throws Exception {
    	ArrayList<Community> communities = new ArrayList<Community>();
    	
    	// A null status counts as online, so until onUpdateNetworkStatus has run the store is
    	// never consulted and every id goes to the network.
    	if (networkStatus != null && !networkStatus.isOnline()) {
    		for (String communityId : list) {
    			Community community = this.membershipStore.getCommunity(communityId);
    			if (community != null) {
    				communities.add(community);
    			}
    		}
    	}
    	
    	 collector.add(communities);
    	 	    	 
    	 for (String id : collector.getListOfKeysMissing()) {
    		// Each missing id gets its own command, and the id is kept in the callback because the
    		// error path gets no community to take a key from.
    		new FindOneCommunityCommand(GalnofenInternal.getInstance(), id).setCallback(new InternalFindOneCommunityCallback(this, id)).execute();
    	 }
    }
    
    
    @Override
    public synchronized void report(Community obj) {
    	// Writes to the store first, then calls the inherited report, both under this instance's
    	// lock.
    	this.membershipStore.upsertCommunity(obj);
    	super.report(obj);
    }

    @Override
	public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
		this.networkStatus = networkStatus;
	}
    
    private static class InternalFindOneCommunityCallback implements FindOneCommunityCallback {
    	private final CommunityRegulator communityRegulator;
    	private final String id;
    
    	public InternalFindOneCommunityCallback(CommunityRegulator communityRegulator, String id) {
    		this.communityRegulator = communityRegulator;
    		this.id = id;
    	}

		@Override
		public void onFindOneCommunity(Community community, CallbackContext callbackContext, GalnofenException galnofenException) {
			if (galnofenException == null) {
				this.communityRegulator.report(community);
			}
			else {
				this.communityRegulator.reportError(id, galnofenException);
			}
		}
    	
    }

}
