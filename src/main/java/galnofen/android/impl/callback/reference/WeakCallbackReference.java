package galnofen.android.impl.callback.reference;

import java.lang.ref.WeakReference;

import galnofen.android.Callback;

/**
 * A StrongCallbackReference that holds its callback weakly (an Activity), so that a registration
 * does not keep it from being collected.
 */
public class WeakCallbackReference<T extends Callback> extends StrongCallbackReference<T> {

    private final WeakReference<T> callback;

    public WeakCallbackReference(final T callback) {
        super(callback, false);
        this.callback = new WeakReference<T>(callback);
    }

    @Override
    protected T get() {
        return callback.get();
    }
}
