/*
 * Keeps a single instance whose three concurrent maps link a message key to an exception class,
 * the class back to its key, and the key to its message; every static method delegates to that
 * instance. Keyed creation looks up both class and message by category and type, while class-based
 * creation finds the message through the class's key. Both append any context after " : ".
 * Instances are built through the class's own declared constructors by reflection. When a
 * constructor is missing or fails, the error is logged and null is returned, except that wrapping
 * first retries with a message-only constructor.
 */
package galnofen.android.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.GalnofenException;
import galnofen.android.impl.util.Logger;

/**
 * Builds GalnofenException subclasses reflectively. Messages come from keys of the form
 * "category.type", or from the key last registered for the class.
 */
public class ExceptionManager {

    private static final String UNKNOWN_ERROR = "Unknown error.";
    private static final String INTERNAL_ERROR = "Internal error.";
    private static final Logger LOGGER = new Logger(ExceptionManager.class, "EXCEPTIONS");
    /**
     * Created during class initialization; the instance maps are initialized before this
     * constructor body seeds the SDK.MODULE entry.
     */
    private static ExceptionManager INSTANCE = new ExceptionManager();
    private final ConcurrentHashMap<String, Class<? extends GalnofenException>> exceptionMap = new ConcurrentHashMap<String, Class<? extends GalnofenException>>();
    /**
     * Holds the last key registered for each class; if a key is later registered for a different
     * class, the old class still points at that key and so reports the new message.
     */
    private final ConcurrentHashMap<Class<? extends GalnofenException>, String> reverseExceptionMap = new ConcurrentHashMap<Class<? extends GalnofenException>, String>();
    private final ConcurrentHashMap<String, String> messageMap = new ConcurrentHashMap<String, String>();

    private ExceptionManager() {
        registerMessageForClass("SDK.MODULE", "Module not found.", ModuleNotFoundException.class);
    }

    public static <T extends GalnofenException> T newException(String category, String type, Class<T> clz) {
        return INSTANCE.createException(category, type, clz, null);
    }
    
    public static <T extends GalnofenException> T newException(Class<T> clz) {
        return INSTANCE.createException(clz, null);
    }

    public static <T extends GalnofenException> T newException(Class<T> clz, String message) {
        return INSTANCE.createException(clz, message);
    }

    /**
     * Returns ex itself, cast, when it already is a clz instance, and otherwise wraps it; ex must
     * be non-null because its class is read.
     */
    public static <T extends GalnofenException> T newException(Class<T> clz, Throwable ex) {
        return clz.isAssignableFrom(ex.getClass()) ? (T) ex : INSTANCE.createException(clz, null, ex);
    }

    public static <T extends GalnofenException> T newException(Class<T> clz, String message, Throwable ex) {
        return clz.isAssignableFrom(ex.getClass()) ? (T) ex : INSTANCE.createException(clz, message, ex);
    }

    /**
     * Always builds a new wrapper, even when ex already is a clz instance.
     */
    public static <T extends GalnofenException> T wrapException(Class<T> clz, Throwable ex) {
        return INSTANCE.createException(clz, null, ex);

    }

    public static <T extends GalnofenException> T wrapException(Class<T> clz, String message, Throwable ex) {
        return INSTANCE.createException(clz, message, ex);
    }

    public static <T extends GalnofenException> T newException(String category, String type, Class<T> clz, String context) {
        return INSTANCE.createException(category, type, clz, context);
    }

    public static <T extends GalnofenException> T newExceptionWithFQCNAndMessage(ClassLoader cl, String fqcn, String message) {
        Class<T> clz = null;
        try {
            // Falls back to plain GalnofenException when the class cannot be loaded or is not a
            // GalnofenException.
            clz = (Class<T>) cl.loadClass(fqcn);
            if (clz == null || !GalnofenException.class.isAssignableFrom(clz)) {
                clz = (Class<T>) (Class<?>) GalnofenException.class;
            }
        } catch (Exception ex) {
            LOGGER.w(ex);
            clz = (Class<T>) (Class<?>) GalnofenException.class;
        }
        return INSTANCE.createExceptionWithMessage(clz, message);
    }

    public static <T extends GalnofenException> T newExceptionWithMessage(Class<T> clz, String message) {
        return INSTANCE.createExceptionWithMessage(clz, message);
    }

    public static <T extends GalnofenException> void register(String key, String message, Class<T> clz) {
        INSTANCE.registerMessageForClass(key, message, clz);
    }

    /**
     * Overwrites any earlier class and message stored under the same key.
     */
    private <T extends GalnofenException> void registerMessageForClass(String key, String message, Class<T> clz) {
        exceptionMap.put(key, clz);
        reverseExceptionMap.put(clz, key);
        messageMap.put(key, message);
    }

    /**
     * ModuleNotFoundException with a null context and a cause whose message is "io" gives "Module
     * not found. caused by: io"; a cause without a message appends "null". If the class has no
     * declared (String, Throwable) constructor, or that constructor fails, the retry uses the
     * message without the cause text and drops the cause.
     */
    private <T extends GalnofenException> T createException(Class<T> clz, String context, Throwable ex) {
        String message = constructMessage(clz, context);
        message += " caused by: " + ex.getMessage();
        T result;
        try {
            result = generate(getConstructor(clz, String.class, Throwable.class), message, ex);
        } catch (Exception e) {
            result = createException(clz, context);
        }
        return result;
    }

    /**
     * Returns null, after logging, when clz declares no (String) constructor or construction
     * fails, so the public methods that use it can return null.
     */
    private <T extends GalnofenException> T createException(Class<T> clz, String context) {
        String message = constructMessage(clz, context);

        T result;
        try {
            result = generate(getConstructor(clz, String.class), message);
        } catch (Exception e) {
            LOGGER.w(e);
            result = null;
        }
        return result;
    }

    /**
     * Uses the message as given, with no registry lookup; a null message becomes "Internal error."
     * inside generate.
     */
    private <T extends GalnofenException> T createExceptionWithMessage(Class<T> clz, String message) {
        T result;
        try {
            result = generate(getConstructor(clz, String.class), message);
        } catch (Exception e) {
            LOGGER.w(e);
            result = null;
        }
        return result;
    }

    /**
     * The key is "category.type", just the category when type is null, or absent when category is
     * null; with no key or no registered message the text is "Internal error.", so an unregistered
     * key with context "x" gives "Internal error. : x".
     */
    private <T extends GalnofenException> T createException(String category, String type, Class<T> clz, String context) {
        T result;
        String key = null;
        String message = null;
        try {
            if (category != null && type != null) {
                key = category + "." + type;
            } else if (category != null) {
                key = category;
            }
            if (key != null) {
                // The registered class replaces clz only when it is a subtype, so the result is
                // still a T. For example, ("SDK", "MODULE", GalnofenException.class, "x") yields a
                // ModuleNotFoundException with "Module not found. : x".
                if (exceptionMap.get(key) != null && clz.isAssignableFrom(exceptionMap.get(key))) {
                    clz = (Class<T>) exceptionMap.get(key);
                }
                message = messageMap.get(key);
            }
            if (message == null) {
                message = INTERNAL_ERROR;
            }
            if (context != null) {
                message = message + " : " + context;
            }
            result = generate(getConstructor(clz, String.class), message);
        } catch (Exception e) {
            LOGGER.w(e);
            result = null;
        }
        return result;
    }

    /**
     * Passes the arguments only when their count matches the constructor's parameter count and the
     * first is non-null. Otherwise it calls the constructor with "Internal error." alone, which
     * fits only a single-String constructor and throws for a (String, Throwable) one, leaving the
     * caller's catch to handle it.
     */
    private <T extends GalnofenException> T generate(Constructor<T> constructor, Object... initargs) throws IllegalAccessException,
            InvocationTargetException, InstantiationException {
        T e;
        if (constructor.getParameterTypes().length == initargs.length && initargs.length >= 1 && initargs[0] != null) {
            e = constructor.newInstance(initargs);
        } else {
            e = constructor.newInstance(INTERNAL_ERROR);
        }
        LOGGER.i("Generating : " + e.getClass().getSimpleName() + " " + e.getMessage());
        return e;
    }

    <T extends GalnofenException> String constructMessage(Class<T> clz, String context) {
        // There are four cases: a registered class with context gives "message : context", and
        // without context gives the message. An unregistered class with context gives the context
        // alone, and without context gives "Internal error.".
        String key = reverseExceptionMap.get(clz);
        String message = null;
        if (key != null) {
            message = messageMap.get(key);
        }
        if (context == null) {
            if (message == null) {
                message = INTERNAL_ERROR;
            }
        } else if (message != null) {
            message = message + " : " + context;
        } else {
            message = context;
        }
        return message;
    }

    /**
     * getDeclaredConstructor finds only constructors that clz itself declares, not inherited ones,
     * and setAccessible lets non-public ones be called; a missing constructor throws
     * NoSuchMethodException to the caller.
     */
    private <T extends GalnofenException> Constructor<T> getConstructor(Class<T> clz, Class<?>... parameterTypes) throws NoSuchMethodException {
        Constructor<T> ctor;
        ctor = clz.getDeclaredConstructor(parameterTypes);
        ctor.setAccessible(true);
        return ctor;
    }

}
