package galnofen.android.impl.cache;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import galnofen.android.impl.util.Logger;

/**
 * Object cache. To reduce the memory usage of the sdk. The idea is to share the object
 * reference among through out all plugins and this cache is the central point
 * to store / retrieve cache by plugin.
 *
 */
public class ObjectCache {

  public enum Strategy {
    WEAK, HARD, EMPTY
  }

  private static final Logger LOGGER = new Logger(ObjectCache.class, "CACHE");

  private final HashMap<Class<?>, HashMap<Object, CacheRef<Object>>> cache;

  private final HashMap<Class<?>, Strategy> cacheStrategy;

  private final HashMap<Class<?>, Long> defaultCacheExpiryMillis;

  /**
   * Classes with no registered strategy are held through a WeakCacheRef.
   */
  private final Strategy defaultStrategy = Strategy.WEAK;

  /**
   * Used when neither the ref nor its class has an expiry, giving the largest expiry length in
   * milliseconds.
   */
  private final Long defaultExpiry = Long.MAX_VALUE;

  private final HashMap<Class<?>, Method> cacheKeyMethod;

  public ObjectCache() {
    this.cache = new HashMap<Class<?>, HashMap<Object, CacheRef<Object>>>();
    this.cacheStrategy = new HashMap<Class<?>, Strategy>();
    this.defaultCacheExpiryMillis = new HashMap<Class<?>, Long>();
    this.cacheKeyMethod = new HashMap<Class<?>, Method>();
  }

  /*
   * For Caching Interface (or super class as long as the object is assignable)
   * you need to provide the java annotation @ObjectCacheKey in one of the
   * method.
   */
  public boolean registerCacheKey(final Class<?> cacheKey) {

    // Returns true if the class was already registered, or if one of its public methods, inherited
    // ones included, carries @ObjectCacheKey. The first annotated method found becomes the key
    // getter. With none, the class stays unregistered and cache() refuses its objects.
    boolean ret = false;
    if (!this.cacheKeyMethod.containsKey(cacheKey)) {
      final Method[] methods = cacheKey.getMethods();
      for (int i = 0; i < methods.length; i++) {
        final Method method = methods[i];
        if (method.getAnnotation(ObjectCacheKey.class) != null) {
          this.cacheKeyMethod.put(cacheKey, method);
          ret = true;
          break;
        }
      }
    } else {
      ret = true;
    }

    return ret;
  }

  /**
   * Existing entries stay in the container and getValue still returns them. Only cache() and
   * remove() stop working for this class.
   */
  public void unregisterCacheKey(final Class<?> cacheKey) {
    this.cacheKeyMethod.remove(cacheKey);
  }

  public void registerReferenceStrategy(
      final Class<?> classz,
      final Strategy strategy) {
    this.cacheStrategy.put(classz, strategy);
  }

  public void updateDefaultExpiry(final Class<?> classz, final TimeUnit timeUnit, final long length) {
    this.defaultCacheExpiryMillis.put(classz, timeUnit.toMillis(length));
  }

  /**
   * A ref is cacheable only when it exists, still holds an object, and its handling class has a
   * key method.
   */
  private boolean canCache(final CacheRef<Object> objectRef) {
    return objectRef != null && objectRef.get() != null
        && this.cacheKeyMethod.containsKey(objectRef.getHandingClass());
  }

  private CacheRef createCacheRef(final Class<?> classz, final Object object) {

    CacheRef ref;

    if (object == null) {
      ref = new EmptyCacheRef<>(classz);
    } else {

      Strategy strategy;

      if (this.cacheStrategy.containsKey(classz)) {
        strategy = this.cacheStrategy.get(classz);
      } else {
        strategy = this.defaultStrategy;
      }

      switch (strategy) {
      case HARD:
        ref = new HardCacheRef<>(classz, object);
        break;
      case EMPTY:
        ref = new EmptyCacheRef<>(classz);
        break;
      case WEAK:
      default:
        ref = new WeakCacheRef<>(classz, object);
        break;
      }
    }

    return ref;
  }

  public CacheRef cache(final Class classz, final Object object) {
    return cache(createCacheRef(classz, object));
  }

  /**
   * The expiry is set before caching, so the class default in cache(CacheRef) does not replace it.
   */
  public CacheRef cache(final Class classz, final Object object, final TimeUnit timeUnit, final long length) {
    final CacheRef ref = createCacheRef(classz, object);
    ref.setExpiryTs(timeUnit, length);
    return cache(ref);
  }

  /*
   * Return the stored CacheRef (its expiry set to the default if none was
   * set), or null if it cannot be cached.
   */
  public CacheRef cache(final CacheRef objectRef) {

    CacheRef ref;

    try {
      if (canCache(objectRef)) {
        final Class<?> clazz = objectRef.getHandingClass();
        final Method method = this.cacheKeyMethod.get(clazz);
        // The key comes from the annotated method on the object. Storing an object whose key is
        // already present replaces the earlier ref.
        final Object key = method.invoke(objectRef.get());
        if (!objectRef.isExpirySet()) {
          if (this.defaultCacheExpiryMillis.containsKey(clazz)) {
            objectRef.setExpiryTs(TimeUnit.MILLISECONDS,
                this.defaultCacheExpiryMillis.get(clazz));
          } else {
            objectRef.setExpiryTs(TimeUnit.MILLISECONDS, this.defaultExpiry);
          }
        }
        getCacheContainer(objectRef.getHandingClass()).put(key, objectRef);
        ref = objectRef;
      } else {
        ref = null;
      }
    } catch (final Exception e) {
      ref = null;
      LOGGER.w(e);
    }

    return ref;
  }

  public void remove(final Class classz, final Object key) {
    // Does nothing for a class without a key method.
    if (this.cacheKeyMethod.containsKey(classz)) {
      getCacheContainer(classz).remove(key);
    }
  }

  private <T> CacheRef<T> get(final Class<T> classz, final Object key) {
    final HashMap<Object, CacheRef<Object>> container = getCacheContainer(classz);
    final CacheRef<Object> foundValue = container.get(key);

    // Never returns null. A missing key yields an EmptyCacheRef of the class.
    return foundValue == null ? new EmptyCacheRef<T>(classz)
        : (CacheRef<T>) foundValue;
  }

  /*
   * Get the cache value from the container. If no cache exists, null will be
   * returned (do not worry about invoking the .get on CacheRef as it will never
   * be null)
   */
  public <T> T getValue(final Class<T> classz, final Object key) {

    final CacheRef<T> cacheRef = get(classz, key);
    T t;

    // Expired entries are dropped lazily, on read. The removal only happens for classes still
    // registered.
    if (cacheRef.isExpired()) {
      remove(classz, key);
      t = null;
    } else {
      t = cacheRef.get();
    }

    return t;
  }

  private HashMap<Object, CacheRef<Object>> getCacheContainer(final Class<?> clazz) {

    HashMap<Object, CacheRef<Object>> container = this.cache.get(clazz);

    // Containers are created on first use per class, so lookups of unknown classes add an empty
    // map.
    if (container == null) {
      container = new HashMap<Object, CacheRef<Object>>();
      this.cache.put(clazz, container);
    }

    return container;
  }
}
