package galnofen.android.impl.callback.proxy;

import java.lang.reflect.Method;

import galnofen.android.Callback;

/**
 * Keeps the invocations of one callback interface that found no callback, until a callback of
 * that interface is added.
 */
public interface CallbackBufferHandler {

    Class<? extends Callback> getCallbackClass();

    void bufferInvocation(Method method, Object[] args);

    /**
     * Invokes the kept invocations on the callback, in order, and forgets them.
     */
    void replayInvocations(Callback callback);
}
