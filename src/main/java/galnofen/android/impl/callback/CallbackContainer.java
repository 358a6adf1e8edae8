package galnofen.android.impl.callback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import galnofen.android.Callback;

/**
 * The registered callbacks of each channel, in registration order, each once. Callbacks compare
 * with equals, so a new reference wrapper of an object finds the wrapper stored for it.
 */
public class CallbackContainer {

    private final LinkedHashMap<Channel, LinkedHashSet<Callback>> callbacks = new LinkedHashMap<Channel, LinkedHashSet<Callback>>();

    public synchronized void addCallback(final Callback callback, final List<Channel> channels) {
        for (final Channel channel : channels) {
            getChannelCallbacks(channel).add(callback);
        }
    }

    public synchronized void removeCallback(final Callback callback, final List<Channel> channels) {
        for (final Channel channel : channels) {
            getChannelCallbacks(channel).remove(callback);
        }
    }

    public synchronized void removeCallbacks(final Class<? extends Callback> callbackClass,
            final List<Channel> channels) {
        for (final Channel channel : channels) {
            final Iterator<Callback> it = getChannelCallbacks(channel).iterator();
            while (it.hasNext()) {
                if (callbackClass.isInstance(it.next())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Removes from the channels the other callbacks that implement one of the callback's
     * interfaces, then adds it. Interfaces that declare no method, Callback among them, only
     * group others and do not count. Returns the removed callbacks.
     */
    public synchronized Set<Callback> setCallback(final Callback callback, final List<Channel> channels) {
        final List<Class<?>> interfaces = CallbackCenter.getCallbackInterfaces(callback);
        final Set<Callback> replaced = new LinkedHashSet<Callback>();
        for (final Channel channel : channels) {
            final Iterator<Callback> it = getChannelCallbacks(channel).iterator();
            while (it.hasNext()) {
                final Callback registered = it.next();
                if (!registered.equals(callback) && sharesInterface(registered, interfaces)) {
                    it.remove();
                    replaced.add(registered);
                }
            }
            getChannelCallbacks(channel).add(callback);
        }
        return replaced;
    }

    private static boolean sharesInterface(final Callback callback, final List<Class<?>> interfaces) {
        for (final Class<?> interfaze : interfaces) {
            if (interfaze.getDeclaredMethods().length > 0 && interfaze.isInstance(callback)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The callbacks that are instances of the class on the channels, in channel order; empty for
     * a null channel list.
     */
    public synchronized Set<Callback> getCallback(final Class<? extends Callback> callbackClass,
            final List<Channel> channels) {
        final Set<Callback> found = new LinkedHashSet<Callback>();
        if (channels != null) {
            for (final Channel channel : channels) {
                for (final Callback callback : getChannelCallbacks(channel)) {
                    if (callbackClass.isInstance(callback)) {
                        found.add(callback);
                    }
                }
            }
        }
        return found;
    }

    public synchronized List<Channel> getAllChannelsForInterface(final Class<?> interfaze) {
        final List<Channel> channels = new ArrayList<Channel>();
        for (final Channel channel : callbacks.keySet()) {
            for (final Callback callback : callbacks.get(channel)) {
                if (interfaze.isInstance(callback)) {
                    channels.add(channel);
                    break;
                }
            }
        }
        return channels;
    }

    private LinkedHashSet<Callback> getChannelCallbacks(final Channel channel) {
        LinkedHashSet<Callback> channelCallbacks = callbacks.get(channel);
        if (channelCallbacks == null) {
            channelCallbacks = new LinkedHashSet<Callback>();
            callbacks.put(channel, channelCallbacks);
        }
        return channelCallbacks;
    }
}
