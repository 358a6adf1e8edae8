package galnofen.android.impl.callback.proxy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import galnofen.android.Callback;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;

/**
 * Hands an invocation that found no callback to the buffer handler of its interface, and replays
 * the kept invocations to the first callback of that interface that is added. The callback center
 * makes it the inline listener of every add and remove notification.
 */
public class InvocationManager implements CallbackChangeCallback {

    private final List<CallbackBufferHandler> handlers = new ArrayList<CallbackBufferHandler>();

    public void registerCallbackBufferHandler(final CallbackBufferHandler callbackBufferHandler) {
        handlers.add(callbackBufferHandler);
    }

    /**
     * Dropped when no handler is registered for the interface.
     */
    void bufferInvocation(final Class<?> callbackClass, final Method method, final Object[] args) {
        for (final CallbackBufferHandler handler : handlers) {
            if (handler.getCallbackClass() == callbackClass) {
                handler.bufferInvocation(method, args);
            }
        }
    }

    @Override
    public void onCallbackAdd(final Callback callback) {
        for (final CallbackBufferHandler handler : handlers) {
            if (handler.getCallbackClass().isInstance(callback)) {
                handler.replayInvocations(callback);
            }
        }
    }

    @Override
    public void onCallbackRemove(final Callback callback) {
    }
}
