package galnofen.android.impl.plugin.callbacks;

import galnofen.android.Callback;

/**
 * Told when a callback is added to, or removed from, the default or the system channel.
 */
public interface CallbackChangeCallback extends Callback {

    void onCallbackAdd(Callback callback);

    void onCallbackRemove(Callback callback);
}
