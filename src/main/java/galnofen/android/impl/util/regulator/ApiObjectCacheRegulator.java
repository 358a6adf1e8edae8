package galnofen.android.impl.util.regulator;

import java.util.ArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.util.Logger;

/**
 * Looks objects up by key: keys in the ObjectCache are answered from it, and the missing ones are
 * handed to the subclass's execute, which reports what it finds (report / reportError, possibly
 * later on the API thread). Every reported value is cached.
 *
 * @param <K> the key type
 * @param <V> the value type, whose @ObjectCacheKey method gives its key
 */
public abstract class ApiObjectCacheRegulator<K, V> {

    private static final Logger LOGGER = new Logger(ApiObjectCacheRegulator.class);

    protected final ApiManager apiManager;
    private final ObjectCache objectCache;
    private final Class<V> valueClass;
    private final ArrayList<Collector<K, V>> pending = new ArrayList<Collector<K, V>>();

    protected ApiObjectCacheRegulator(ApiManager apiManager, ObjectCache objectCache, Class<V> valueClass) {
        this.apiManager = apiManager;
        this.objectCache = objectCache;
        this.valueClass = valueClass;
        synchronized (objectCache) {
            objectCache.registerCacheKey(valueClass);
        }
    }

    /**
     * Fetches the values of the missing keys, adding them to the collector or reporting them.
     */
    protected abstract void execute(ArrayList<K> keys, Collector<K, V> collector) throws Exception;

    protected abstract K getKey(V value);

    /**
     * Completes the listener once every key has a value or an error. An exception thrown by
     * execute fails the keys still missing.
     */
    protected void regulatesApi(ArrayList<K> keys, CollectorListener<K, V> listener) {
        Collector<K, V> collector = new Collector<K, V>(this, keys, listener);
        ArrayList<V> cached = new ArrayList<V>();
        synchronized (objectCache) {
            for (K key : keys) {
                V value = objectCache.getValue(valueClass, key);
                if (value != null) {
                    cached.add(value);
                }
            }
        }
        synchronized (pending) {
            pending.add(collector);
        }
        collector.add(cached);
        ArrayList<K> missing = collector.getListOfKeysMissing();
        if (!missing.isEmpty()) {
            try {
                execute(missing, collector);
            } catch (Exception e) {
                LOGGER.w(e);
                GalnofenException exception = ExceptionManager.newException(GalnofenException.class, e);
                for (K key : collector.getListOfKeysMissing()) {
                    collector.fail(key, exception);
                }
            }
        }
    }

    /**
     * Caches the value and hands it to every pending lookup that waits for its key.
     */
    public void report(V value) {
        synchronized (objectCache) {
            objectCache.cache(valueClass, value);
        }
        ArrayList<V> list = new ArrayList<V>(1);
        list.add(value);
        for (Collector<K, V> collector : getPending()) {
            collector.add(list);
        }
    }

    public void report(ArrayList<V> values) {
        for (V value : values) {
            report(value);
        }
    }

    /**
     * Fails the key in every pending lookup that waits for it.
     */
    public void reportError(K key, GalnofenException exception) {
        for (Collector<K, V> collector : getPending()) {
            collector.fail(key, exception);
        }
    }

    void removePending(Collector<K, V> collector) {
        synchronized (pending) {
            pending.remove(collector);
        }
    }

    private ArrayList<Collector<K, V>> getPending() {
        synchronized (pending) {
            return new ArrayList<Collector<K, V>>(pending);
        }
    }
}
