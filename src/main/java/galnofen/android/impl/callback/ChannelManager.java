/*
 * Hands out channels: two fixed ones made with the manager, and named ones made on first request
 * and kept in a map. Each name therefore always gives the same Channel object, which matters
 * because channels compare by identity.
 */
package galnofen.android.impl.callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the default and the system channel, and the named channels, each made on first use.
 */
public class ChannelManager {

    private final Channel defaultChannel = new Channel();
    private final Channel systemChannel = new Channel();
    private final HashMap<String, Channel> namedChannels = new HashMap<String, Channel>();

    public Channel getDefaultChannel() {
        return defaultChannel;
    }

    public Channel getSystemChannel() {
        return systemChannel;
    }

    public synchronized Channel getChannel(final String name) {
        Channel channel = namedChannels.get(name);
        if (channel == null) {
            channel = new Channel();
            namedChannels.put(name, channel);
        }
        return channel;
    }

    /**
     * Keeps the order of the names; a repeated name adds the same channel twice.
     */
    public List<Channel> getChannels(final String... names) {
        final List<Channel> channels = new ArrayList<Channel>();
        for (final String name : names) {
            channels.add(getChannel(name));
        }
        return channels;
    }
}
