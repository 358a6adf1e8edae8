/*
 * Sends log lines to android.util.Log under one tag that is fixed at construction; each level
 * method passes its arguments straight through to the Log call of the same level.
 */
package galnofen.android.impl.util;

import android.util.Log;

/**
 * Thin wrapper of android.util.Log with one tag per class, or per area when a tag is given.
 */
public class Logger {

    private final String tag;

    public Logger(Class<?> clz) {
        this(clz, null);
    }

    public Logger(Class<?> clz, String tag) {
        // For class Foo and tag "net" the tag is "net:Foo"; with a null tag it is just "Foo".
        this.tag = tag == null ? clz.getSimpleName() : tag + ":" + clz.getSimpleName();
    }

    public static Logger getLogger(Class<?> clz) {
        return new Logger(clz);
    }

    public void v(String message) {
        Log.v(tag, message);
    }

    public void i(String message) {
        Log.i(tag, message);
    }

    public void i(String message, Throwable t) {
        Log.i(tag, message, t);
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    /**
     * The throwable's own message is used as the log text, here and in e(Throwable).
     */
    public void d(Throwable t) {
        Log.d(tag, t.getMessage(), t);
    }

    public void d(String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public void w(String message) {
        Log.w(tag, message);
    }

    public void w(Throwable t) {
        Log.w(tag, t);
    }

    public void w(String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public void e(String message) {
        Log.e(tag, message);
    }

    public void e(Throwable t) {
        Log.e(tag, t.getMessage(), t);
    }

    public void e(String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
