package galnofen.android.impl.util.regulator;

import java.util.ArrayList;
import java.util.HashMap;

import galnofen.android.GalnofenException;

/**
 * Gets the outcome of a regulated lookup once every key has a value or an error.
 */
public interface CollectorListener<K, V> {

    /**
     * @param values the values found
     * @param errors the error of each key that failed; null when none failed
     */
    void onComplete(ArrayList<V> values, HashMap<K, GalnofenException> errors);
}
