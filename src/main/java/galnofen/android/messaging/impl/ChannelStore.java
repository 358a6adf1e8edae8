package galnofen.android.messaging.impl;

import galnofen.android.impl.services.Store;
import galnofen.android.messaging.Channel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the channels found, so that they can be served while offline.
 */
public class ChannelStore {

    private static final String CHANNEL = "channel.";

    private final Store store;

    public ChannelStore(Store store) {
        this.store = store;
    }

    /**
     * Null when the channel is not stored.
     */
    public Channel getChannel(String channelId) throws JSONException {
        String json = store.get(CHANNEL + channelId);
        return json == null ? null : new Channel(new JSONObject(json));
    }

    public void upsertChannel(Channel channel) {
        store.put(CHANNEL + channel.getChannelId(), channel.toJson().toString());
    }
}
