package galnofen.android.impl.cache;

/**
 * A ref that holds its object strongly (the HARD strategy).
 */
public class HardCacheRef<T> extends CacheRef<T> {

    private final T object;

    public HardCacheRef(Class<?> handingClass, T object) {
        super(handingClass);
        this.object = object;
    }

    @Override
    public T get() {
        return object;
    }
}
