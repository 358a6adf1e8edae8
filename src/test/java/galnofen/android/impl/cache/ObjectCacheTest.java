/*
 * Exercises ObjectCache. Entries are kept per registered class under the object's key. They are
 * held weakly by default, or hard or not at all according to the class strategy. They expire after
 * a per-class default or a per-call duration.
 */
package galnofen.android.impl.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import galnofen.android.App;
import galnofen.android.SdkTestCase;

import org.json.JSONObject;
import org.junit.Test;

public class ObjectCacheTest extends SdkTestCase {

    private static App app(String appId) throws Exception {
        return new App(new JSONObject().put("appId", appId));
    }

    @Test
    public void cachesByKeyWeakByDefaultHardOrEmptyPerClassAndExpires() throws Exception {
        ObjectCache cache = galnofen.getGalnofenServices().getObjectCache();
        // App can be registered as a cache key and String cannot. Caching a value of an
        // unregistered class answers null.
        assertTrue(cache.registerCacheKey(App.class));
        assertFalse(cache.registerCacheKey(String.class));
        assertNull(cache.cache(String.class, "a"));
        App app1 = app("app1");
        App app1Again = app("app1");
        assertTrue(cache.cache(App.class, app1) instanceof WeakCacheRef);
        assertSame(app1, cache.getValue(App.class, "app1"));
        // A second object with the same key "app1" replaces the first.
        cache.cache(App.class, app1Again);
        assertSame(app1Again, cache.getValue(App.class, "app1"));

        cache.registerReferenceStrategy(App.class, ObjectCache.Strategy.HARD);
        assertTrue(cache.cache(App.class, app("app2")) instanceof HardCacheRef);
        assertNotNull(cache.getValue(App.class, "app2"));
        cache.registerReferenceStrategy(App.class, ObjectCache.Strategy.EMPTY);
        // Under EMPTY nothing is stored and cache returns no reference.
        assertNull(cache.cache(App.class, app("app3")));
        assertNull(cache.getValue(App.class, "app3"));

        cache.registerReferenceStrategy(App.class, ObjectCache.Strategy.HARD);
        // A default expiry of zero milliseconds makes app4 expire at once. app5's own one-day
        // expiry overrides that default.
        cache.updateDefaultExpiry(App.class, TimeUnit.MILLISECONDS, 0);
        cache.cache(App.class, app("app4"));
        assertNull(cache.getValue(App.class, "app4"));
        cache.cache(App.class, app("app5"), TimeUnit.DAYS, 1);
        assertNotNull(cache.getValue(App.class, "app5"));
        cache.updateDefaultExpiry(App.class, TimeUnit.DAYS, 1);
        // The per-call zero also wins over the one-day default.
        cache.cache(App.class, app("app6"), TimeUnit.MILLISECONDS, 0);
        assertNull(cache.getValue(App.class, "app6"));
        // app2 was cached before the expiry changes and is still there.
        assertNotNull(cache.getValue(App.class, "app2"));
    }

    @Test
    public void removeAndUnregisterKeepToTheirRules() throws Exception {
        ObjectCache cache = galnofen.getGalnofenServices().getObjectCache();
        App app1 = app("app1");
        App app2 = app("app2");
        cache.cache(App.class, app1);
        cache.cache(App.class, app2);
        cache.remove(App.class, "app1");
        assertNull(cache.getValue(App.class, "app1"));
        // After unregistering, App values are no longer cached, and remove no longer drops the
        // entry already held for app2.
        cache.unregisterCacheKey(App.class);
        assertNull(cache.cache(App.class, app1));
        cache.remove(App.class, "app2");
        assertSame(app2, cache.getValue(App.class, "app2"));
    }
}
