package galnofen.android.impl.cache;

import java.lang.ref.WeakReference;

/**
 * A ref that holds its object weakly (the WEAK strategy, the default), so the cache does not keep
 * it alive.
 */
public class WeakCacheRef<T> extends CacheRef<T> {

    private final WeakReference<T> reference;

    public WeakCacheRef(Class<?> handingClass, T object) {
        super(handingClass);
        this.reference = new WeakReference<T>(object);
    }

    @Override
    public T get() {
        return reference.get();
    }
}
