package galnofen.android.impl.util;

/**
 * Receives the outcome of an asynchronous task: a value and, on failure, an error.
 */
public interface CompleteListener<V, E> {

    void onComplete(V value, E error);
}
