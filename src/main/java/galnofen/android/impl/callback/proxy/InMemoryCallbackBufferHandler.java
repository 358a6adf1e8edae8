/*
 * Buffers reflective invocations of one callback interface in a list, in arrival order, and plays
 * them back on a given callback. Buffering and the copy-and-clear step share the object's lock.
 * The replay runs outside that lock, so callback code never runs while it is held and new
 * invocations can be buffered meanwhile.
 */
package galnofen.android.impl.callback.proxy;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import galnofen.android.Callback;
import galnofen.android.impl.util.Logger;

/**
 * A CallbackBufferHandler that keeps the invocations in memory.
 */
public class InMemoryCallbackBufferHandler implements CallbackBufferHandler {

    private static final Logger LOGGER = new Logger(InMemoryCallbackBufferHandler.class);

    private final Class<? extends Callback> callbackClass;
    private final List<Map.Entry<Method, Object[]>> invocations = new ArrayList<Map.Entry<Method, Object[]>>();

    public InMemoryCallbackBufferHandler(final Class<? extends Callback> callbackClass) {
        this.callbackClass = callbackClass;
    }

    @Override
    public Class<? extends Callback> getCallbackClass() {
        return callbackClass;
    }

    @Override
    public synchronized void bufferInvocation(final Method method, final Object[] args) {
        invocations.add(new AbstractMap.SimpleImmutableEntry<Method, Object[]>(method, args));
    }

    /**
     * An exception of one invocation is logged and the next one goes on.
     */
    @Override
    public void replayInvocations(final Callback callback) {
        final List<Map.Entry<Method, Object[]>> kept;
        synchronized (this) {
            // Copying then clearing under the lock hands each kept invocation to exactly one
            // replay, even when two replays overlap. Invocations buffered during a replay wait for
            // the next one.
            kept = new ArrayList<Map.Entry<Method, Object[]>>(invocations);
            invocations.clear();
        }
        for (final Map.Entry<Method, Object[]> invocation : kept) {
            try {
                invocation.getKey().invoke(callback, invocation.getValue());
            } catch (final Exception e) {
                LOGGER.e("Cannot replay " + invocation.getKey().getName(), e);
            }
        }
    }
}
