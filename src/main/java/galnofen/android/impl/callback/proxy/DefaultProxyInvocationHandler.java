package galnofen.android.impl.callback.proxy;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import galnofen.android.Callback;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackContainer;
import galnofen.android.impl.callback.Channel;
import galnofen.android.impl.callback.reference.CallbackReference;
import galnofen.android.impl.util.Logger;

/**
 * Handler of the proxies that the callback center hands out. A call on the proxy goes to every
 * callback of the interface on the channels and to the inline one, each once, skipping the
 * opt-outs; with none, the InvocationManager may keep it for a callback added later.
 */
public class DefaultProxyInvocationHandler<T extends Callback> implements InvocationHandler {

    private static final Logger LOGGER = new Logger(DefaultProxyInvocationHandler.class);

    private final Class<T> classz;
    private final InvocationManager invocationManager;
    private final CallbackContainer container;
    private final ObjectCache objectCache;
    private final List<Channel> channels;
    private final T inlineCallback;
    private final List<T> optOutCallbacks;

    public DefaultProxyInvocationHandler(final Class<T> classz, final InvocationManager invocationManager,
            final CallbackContainer container, final ObjectCache objectCache, final List<Channel> channels,
            final T inlineCallback, final List<T> optOutCallbacks) {
        this.classz = classz;
        this.invocationManager = invocationManager;
        this.container = container;
        this.objectCache = objectCache;
        this.channels = channels;
        this.inlineCallback = inlineCallback;
        this.optOutCallbacks = optOutCallbacks;
    }

    @SuppressWarnings("unchecked")
    public T getProxy(final ClassLoader classLoader) {
        return (T) Proxy.newProxyInstance(classLoader, new Class<?>[] { classz, CallbackProxy.class }, this);
    }

    /**
     * The callbacks of the interface on the channels, then the inline one, without the opt-outs.
     */
    @SuppressWarnings("unchecked")
    public Set<T> getCallbacks() {
        final Set<T> callbacks = new LinkedHashSet<T>();
        for (final Callback callback : container.getCallback(classz, channels)) {
            if (!optOutCallbacks.contains(callback)) {
                callbacks.add((T) callback);
            }
        }
        if (inlineCallback != null && !optOutCallbacks.contains(inlineCallback)) {
            callbacks.add(inlineCallback);
        }
        return callbacks;
    }

    /**
     * An exception of one callback is logged and the next one is invoked. The proxy returns null,
     * or the default of a primitive return type.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            if ("equals".equals(method.getName())) {
                return proxy == args[0];
            } else if ("hashCode".equals(method.getName())) {
                return System.identityHashCode(proxy);
            }
            return classz.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
        if (method.getDeclaringClass() == CallbackProxy.class) {
            if ("hasCallback".equals(method.getName())) {
                return inlineCallback != null
                        || !container.getCallback(classz, Collections.singletonList((Channel) args[0])).isEmpty();
            }
            return inlineCallback instanceof CallbackReference ? ((CallbackReference) inlineCallback).getReferent()
                    : inlineCallback;
        }
        cacheArgs(args);
        final Set<T> callbacks = getCallbacks();
        if (callbacks.isEmpty()) {
            invocationManager.bufferInvocation(classz, method, args);
        }
        for (final T callback : callbacks) {
            try {
                method.invoke(callback, args);
            } catch (final Exception e) {
                LOGGER.e("Callback failed in " + method.getName(), e);
            }
        }
        final Class<?> type = method.getReturnType();
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    /**
     * The object cache keeps an argument only under the classes registered with monitorArg.
     */
    private void cacheArgs(final Object[] args) {
        if (args == null) {
            return;
        }
        for (final Object arg : args) {
            for (Class<?> cls = arg == null ? null : arg.getClass(); cls != null; cls = cls.getSuperclass()) {
                objectCache.cache(cls, arg);
            }
        }
    }
}
