package galnofen.android.impl.callback.proxy;

import galnofen.android.Callback;
import galnofen.android.impl.callback.Channel;

/**
 * Implemented by the proxies that the callback center hands out.
 */
public interface CallbackProxy {

    /**
     * True when the proxy has an inline callback or a callback of its interface is on the channel.
     */
    boolean hasCallback(Channel channel);

    /**
     * The inline callback as it was given, or null.
     */
    Callback getInlineCallback();
}
