package galnofen.android.impl.callback.reference;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import galnofen.android.Callback;
import galnofen.android.impl.callback.CallbackCenter;

/**
 * Holds a callback strongly and makes the proxy that stands for it: the proxy has every Callback
 * interface of the callback, forwards calls to it, and is equal to the callback and to any other
 * reference of it.
 */
public class StrongCallbackReference<T extends Callback> implements InvocationHandler {

    private final T callback;
    private final int hashCode;
    private final List<Class<?>> interfaces;

    public StrongCallbackReference(final T callback) {
        this(callback, true);
    }

    protected StrongCallbackReference(final T callback, final boolean holdStrongly) {
        this.callback = holdStrongly ? callback : null;
        this.hashCode = callback.hashCode();
        this.interfaces = CallbackCenter.getCallbackInterfaces(callback);
        this.interfaces.add(CallbackReference.class);
    }

    protected T get() {
        return callback;
    }

    @SuppressWarnings("unchecked")
    public T createReferenceProxy(final ClassLoader classLoader) {
        return (T) Proxy.newProxyInstance(classLoader, interfaces.toArray(new Class<?>[interfaces.size()]), this);
    }

    /**
     * With the callback gone, a call does nothing and gives the return type's default.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final T target = get();
        if (method.getDeclaringClass() == CallbackReference.class) {
            return target;
        }
        if (method.getDeclaringClass() == Object.class && "equals".equals(method.getName())) {
            final Object other = args[0] instanceof CallbackReference ? ((CallbackReference) args[0]).getReferent()
                    : args[0];
            return proxy == args[0] || target != null && target.equals(other);
        }
        if (method.getDeclaringClass() == Object.class && "hashCode".equals(method.getName())) {
            return hashCode;
        }
        if (target == null) {
            final Class<?> type = method.getReturnType();
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
        try {
            return method.invoke(target, args);
        } catch (final InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
