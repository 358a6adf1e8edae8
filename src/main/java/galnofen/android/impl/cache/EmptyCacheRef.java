package galnofen.android.impl.cache;

/**
 * A ref that holds nothing: what the cache answers for a missing key, and the EMPTY strategy.
 */
public class EmptyCacheRef<T> extends CacheRef<T> {

    public EmptyCacheRef(Class<?> handingClass) {
        super(handingClass);
    }

    @Override
    public T get() {
        return null;
    }
}
