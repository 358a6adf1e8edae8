/*
 * Fetches Channel objects by channel id through the generic API-and-cache regulator, and tracks
 * network status through the update callback. While the last reported status is offline, execute
 * first reports channels already held in the ChannelStore. It then issues one ekhoFindChannel API
 * call for each key the collector still lists as missing. Until a status update arrives,
 * networkStatus is null and the store lookup is skipped.
 */
package galnofen.android.messaging.impl.regulators;

import java.util.ArrayList;

import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.util.regulator.ApiObjectCacheRegulator;
import galnofen.android.impl.util.regulator.Collector;
import galnofen.android.impl.util.regulator.CollectorListener;
import galnofen.android.messaging.Channel;
import galnofen.android.messaging.impl.ChannelStore;

import org.json.JSONObject;

public class ChannelRegulator extends ApiObjectCacheRegulator<String, Channel>
        implements UpdateNetworkStatusCallback {

    private final ChannelStore channelStore;

    /**
     * Null until onUpdateNetworkStatus is first called; null is handled the same as online.
     */
    private NetworkStatus networkStatus;

    public ChannelRegulator(ApiManager apiManager, ObjectCache objectCache,
            ChannelStore channelStore) {
        super(apiManager, objectCache, Channel.class);
        this.channelStore = channelStore;
    }

    public void findChannelByChannelId(String channelId,
            CollectorListener<String, Channel> listener) throws Exception {
        // Wraps one id in a single-element list so that the batch-oriented regulatesApi can serve
        // single lookups.
        ArrayList<String> targetIds = new ArrayList<String>(1);
        targetIds.add(channelId);
        super.regulatesApi(targetIds, listener);
    }

    @Override
    protected void execute(ArrayList<String> list, Collector<String, Channel> collector)
            throws Exception {
        // cached
        ArrayList<Channel> cachedChannels = new ArrayList<Channel>();
        // The store is consulted only when offline. For example, offline with ids [a, b] and only
        // a stored, the report holds [a]; online, it is empty.
        if (networkStatus != null && !networkStatus.isOnline()) {
            for (String channelId : list) {
                Channel cachedChannel = channelStore.getChannel(channelId);
                if (cachedChannel != null) {
                    cachedChannels.add(cachedChannel);
                }
            }
        }
        // report runs even with an empty list, and it runs before the API loop, which then asks
        // the collector which keys are still missing.
        report(cachedChannels);

        // api
        for (String channelId : collector.getListOfKeysMissing()) {
            JSONObject json = new JSONObject();
            json.put("channelId", channelId);
            // One API request per missing id, with the id under the key channelId.
            apiManager.execute("ekhoFindChannel", json);
        }
    }

    @Override
    public String getKey(Channel obj) {
        // A channel's id is its key, so channels reported from the store or the API are matched to
        // the requested ids by getChannelId.
        return obj.getChannelId();
    }

    @Override
    public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

}
