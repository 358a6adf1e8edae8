package galnofen.android.impl.cache;

import java.util.concurrent.TimeUnit;

/**
 * A reference to an object kept in the ObjectCache, with the class it is cached under and an
 * optional expiry time.
 *
 * @param <T> the type of the object held
 */
public abstract class CacheRef<T> {

    private final Class<?> handingClass;
    private long expiryTs;
    private boolean expirySet;

    protected CacheRef(Class<?> handingClass) {
        this.handingClass = handingClass;
    }

    /**
     * The object held, or null when there is none (any more).
     */
    public abstract T get();

    public Class<?> getHandingClass() {
        return handingClass;
    }

    /**
     * Expires the ref the given length from now; a length beyond the largest time never expires.
     */
    public void setExpiryTs(TimeUnit timeUnit, long length) {
        long now = System.currentTimeMillis();
        long millis = timeUnit.toMillis(length);
        this.expiryTs = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
        this.expirySet = true;
    }

    public boolean isExpirySet() {
        return expirySet;
    }

    public boolean isExpired() {
        return expirySet && System.currentTimeMillis() >= expiryTs;
    }
}
