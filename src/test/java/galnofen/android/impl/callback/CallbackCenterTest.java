/*
 * Tests CallbackCenter, which keeps Callback objects on a system channel, a default channel and
 * named channels. It answers proxies of a callback interface that forward each call to the chosen
 * callbacks. The tests follow call order across channels and the change notices given to a
 * CallbackChangeCallback. They also cover callbacks stored for one later use, buffering of early
 * calls, and caching of monitored arguments.
 */
package galnofen.android.impl.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import galnofen.android.Callback;
import galnofen.android.SdkTestCase;
import galnofen.android.impl.cache.ObjectCacheKey;
import galnofen.android.impl.callback.storage.Key;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CallbackCenterTest extends SdkTestCase {

    public interface Probe extends Callback {
        int ping(Object arg);
    }

    /**
     * Logs its name joined with the argument and returns 7, so the log shows which callbacks ran
     * and in what order.
     */
    public static class Named implements Probe {
        final List<Object> log;
        final String name;

        Named(List<Object> log, String name) {
            this.log = log;
            this.name = name;
        }

        @Override
        public int ping(Object arg) {
            log.add(name + arg);
            return 7;
        }
    }

    /**
     * An Activity built by Robolectric that is also a Probe, showing that activities can be added
     * and removed as callbacks.
     */
    public static class ProbeActivity extends Activity implements Probe {
        final List<Object> log = new ArrayList<Object>();

        @Override
        public int ping(Object arg) {
            log.add(arg);
            return 1;
        }
    }

    public static class Arg {
        final String key;

        Arg(String key) {
            this.key = key;
        }

        /**
         * The annotated getter gives the key under which a monitored Arg is cached.
         */
        @ObjectCacheKey
        public String getKey() {
            return key;
        }
    }

    /**
     * A subclass, showing that monitoring Arg also covers its subclasses.
     */
    public static class SubArg extends Arg {
        SubArg(String key) {
            super(key);
        }
    }

    @Test
    public void proxyInvokesTheAskedChannelsOnceEachSkipsOptOutsAndSurvivesAFailure() {
        CallbackCenter center = callbackCenter();
        List<Object> log = new ArrayList<Object>();
        Named a = new Named(log, "a");
        Named c = new Named(log, "c");
        Probe boom = new Named(log, "boom") {
            @Override
            public int ping(Object arg) {
                super.ping(arg);
                throw new IllegalStateException("boom");
            }
        };
        center.addCallback(a);
        center.addCallbackToSystemChannel(new Named(log, "b"));
        center.addCallback(boom);
        center.addCallback(c, "named");
        center.addCallback(a, "named");

        // The system channel runs first, then the default channel in order of adding, then the
        // extra callback. boom throws but the rest still run, and the proxy returns 0 rather than
        // any callback's 7.
        assertEquals(0, center.getCallbackOnSystemAndDefaultChannel(Probe.class, new Named(log, "i")).ping(1));
        assertEquals(Arrays.<Object>asList("b1", "a1", "boom1", "i1"), log);
        log.clear();
        Channel defaultChannel = center.getChannelManager().getDefaultChannel();
        // a is on both channels but runs once, at its place in the first channel asked.
        center.getCallback(Probe.class, center.getChannel("named"), defaultChannel).ping(2);
        assertEquals(Arrays.<Object>asList("c2", "a2", "boom2"), log);
        log.clear();
        // Callbacks in the last list are left out, so boom does not run.
        center.getCallback(Probe.class, Arrays.asList(defaultChannel), null, Arrays.<Probe>asList(boom)).ping(3);
        assertEquals(Arrays.<Object>asList("a3"), log);
        log.clear();
        // A proxy over a single callback calls only that one.
        center.getCallback(Probe.class, a, false).ping(4);
        assertEquals(Arrays.<Object>asList("a4"), log);

        Probe all = center.getCallback(Probe.class);
        assertTrue(CallbackCenter.hasCallback(all, center.getChannel("named")));
        assertFalse(CallbackCenter.hasCallback(all, center.getChannel("empty")));
        // After a and boom leave the default channel this is false, although c stays on "named"
        // and b on the system channel.
        assertTrue(center.hasCallback(Probe.class));
        center.removeCallback(a);
        center.removeCallback(boom);
        assertFalse(center.hasCallback(Probe.class));
        // removeCallbacks also clears b from the system channel.
        center.removeCallbacks(Probe.class);
        assertFalse(center.hasCallback(Probe.class,
                new ArrayList<Channel>(Arrays.asList(center.getChannelManager().getSystemChannel()))));
        center.removeCallback(a, "named");
        log.clear();
        // The proxy from getCallback(Class) still reaches c on the named channel.
        center.getCallback(Probe.class).ping(5);
        assertEquals(Arrays.<Object>asList("c5"), log);
    }

    @Test
    public void changesOnTheDefaultAndSystemChannelsAreToldAndTheSameObjectRemovesWhatItAdded() {
        CallbackCenter center = callbackCenter();
        final List<Object> added = new ArrayList<Object>();
        final List<Object> removed = new ArrayList<Object>();
        CallbackChangeCallback watcher = new CallbackChangeCallback() {
            @Override
            public void onCallbackAdd(Callback callback) {
                added.add(callback);
            }

            @Override
            public void onCallbackRemove(Callback callback) {
                removed.add(callback);
            }
        };
        center.addCallbackToSystemChannel(watcher);
        // Adding the watcher to the system channel is not itself reported.
        assertTrue(added.isEmpty());
        List<Object> log = new ArrayList<Object>();
        Named p = new Named(log, "p");
        Named q = new Named(log, "q");
        center.addCallback(p);
        center.addCallback(new Named(log, "x"), "named");
        center.setCallback(q);
        // x went to a named channel and was not reported. setCallback replaced p with q, reporting
        // q's add and p's removal.
        assertEquals(Arrays.<Object>asList(p, q), added);
        assertEquals(1, removed.size());
        assertTrue(removed.get(0).equals(p));
        center.getCallback(Probe.class).ping(1);
        // Only q and x run; the watcher is not a Probe.
        assertEquals(Arrays.<Object>asList("q1", "x1"), log);
        center.removeCallback(q);
        assertSame(q, removed.get(1));

        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class).get();
        center.addCallback(activity);
        center.getCallback(Probe.class).ping("hi");
        assertEquals(Arrays.<Object>asList("hi"), activity.log);
        assertSame(activity, added.get(2));
        center.removeCallback(activity);
        assertFalse(center.hasCallback(Probe.class));
        assertSame(activity, removed.get(2));
    }

    @Test
    public void storedCallbackIsGivenBackOnceByKeyOrByCargo() throws Exception {
        CallbackCenter center = callbackCenter();
        Probe probe = new Named(new ArrayList<Object>(), "s");
        Key key = center.storeCallback(probe);
        // A stored callback is given back once; the second request finds nothing.
        assertSame(probe, center.getCallback(Probe.class, key));
        assertNull(center.getCallback(Probe.class, key));
        JSONObject cargo = new JSONObject();
        // The key is written into a JSON cargo, so the callback can be found from that cargo,
        // again only once. A cargo without a key finds none.
        center.storeCallback(probe).bindKeyToCargo(cargo);
        assertSame(probe, center.getCallbackByCargo(Probe.class, cargo));
        assertNull(center.getCallbackByCargo(Probe.class, cargo));
        assertNull(center.getCallbackByCargo(Probe.class, new JSONObject()));
    }

    @Test
    public void callsWithNoCallbackAreReplayedInOrderToTheFirstOneAdded() {
        CallbackCenter center = callbackCenter();
        // With a buffer registered, calls on the proxy made while no Probe is added are kept.
        center.registerInMemoryCallbackBufferHandler(Probe.class);
        Probe proxy = center.getCallback(Probe.class);
        proxy.ping(1);
        proxy.ping(2);
        List<Object> log = new ArrayList<Object>();
        center.addCallback(new Named(log, "first"));
        center.addCallback(new Named(log, "second"));
        // Both buffered calls are replayed, in order, to the first callback added; the second
        // callback gets none.
        assertEquals(Arrays.<Object>asList("first1", "first2"), log);
    }

    @Test
    public void monitoredArgumentsAreCachedUnderTheirKey() {
        CallbackCenter center = callbackCenter();
        center.monitorArg(Arg.class);
        Arg arg = new Arg("k1");
        SubArg sub = new SubArg("k2");
        Probe proxy = center.getCallbackOnSystemAndDefaultChannel(Probe.class);
        // No Probe is added, yet the proxy caches each Arg argument, the SubArg included, under
        // Arg.class and its key.
        proxy.ping(arg);
        proxy.ping(sub);
        assertSame(arg, center.getObjectCache().getValue(Arg.class, "k1"));
        assertSame(sub, center.getObjectCache().getValue(Arg.class, "k2"));
        center.unMonitorArg(Arg.class);
        // After unMonitorArg, arguments are no longer cached.
        proxy.ping(new Arg("k3"));
        assertNull(center.getObjectCache().getValue(Arg.class, "k3"));
    }
}
