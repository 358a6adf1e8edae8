package galnofen.android.impl.callback.reference;

import galnofen.android.Callback;

/**
 * Implemented by the proxies that the callback center registers in place of a callback.
 */
public interface CallbackReference {

    /**
     * The wrapped callback, or null once a weakly held one is gone.
     */
    Callback getReferent();
}
