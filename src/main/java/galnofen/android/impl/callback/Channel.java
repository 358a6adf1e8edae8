package galnofen.android.impl.callback;

/**
 * A channel of the callback center. Channels compare by identity; ChannelManager makes them.
 */
public class Channel {

    Channel() {
    }
}
