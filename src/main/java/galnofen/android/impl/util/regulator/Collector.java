/*
 * Tracks one lookup's keys and records, for each key, the first value or the first error that
 * arrives. add and fail update the maps under the collector's lock, then call completeIfDone. The
 * first time no key is missing, completeIfDone removes the collector from its regulator's pending
 * list and calls the listener outside the lock.
 */
package galnofen.android.impl.util.regulator;

import java.util.ArrayList;
import java.util.HashMap;

import galnofen.android.GalnofenException;

/**
 * Gathers the values and errors of one regulated lookup, and completes its listener once, when no
 * key is missing any more.
 */
public class Collector<K, V> {

    private final ApiObjectCacheRegulator<K, V> regulator;
    private final ArrayList<K> keys = new ArrayList<K>();
    private final CollectorListener<K, V> listener;
    private final HashMap<K, V> values = new HashMap<K, V>();
    private final HashMap<K, GalnofenException> errors = new HashMap<K, GalnofenException>();
    /**
     * Set under the lock by completeIfDone, so the listener is called only once even if add and
     * fail race on the last key.
     */
    private boolean completed;

    Collector(ApiObjectCacheRegulator<K, V> regulator, ArrayList<K> keys, CollectorListener<K, V> listener) {
        this.regulator = regulator;
        this.listener = listener;
        for (K key : keys) {
            // A key given twice is kept once, so one value or error settles it.
            if (!this.keys.contains(key)) {
                this.keys.add(key);
            }
        }
    }

    /**
     * Takes the values whose keys this lookup still misses; others are ignored.
     */
    public void add(ArrayList<V> list) {
        synchronized (this) {
            for (V value : list) {
                K key = regulator.getKey(value);
                if (isMissing(key)) {
                    values.put(key, value);
                }
            }
        }
        completeIfDone();
    }

    /**
     * The keys that have neither a value nor an error yet.
     */
    public synchronized ArrayList<K> getListOfKeysMissing() {
        ArrayList<K> missing = new ArrayList<K>();
        for (K key : keys) {
            if (isMissing(key)) {
                missing.add(key);
            }
        }
        return missing;
    }

    void fail(K key, GalnofenException exception) {
        synchronized (this) {
            if (isMissing(key)) {
                errors.put(key, exception);
            }
        }
        completeIfDone();
    }

    private boolean isMissing(K key) {
        return keys.contains(key) && !values.containsKey(key) && !errors.containsKey(key);
    }

    /**
     * With an empty key list the first add or fail completes at once, with no values and null
     * errors.
     */
    private void completeIfDone() {
        ArrayList<V> found = new ArrayList<V>();
        HashMap<K, GalnofenException> failed;
        synchronized (this) {
            if (completed || !getListOfKeysMissing().isEmpty()) {
                return;
            }
            completed = true;
            for (K key : keys) {
                if (values.containsKey(key)) {
                    found.add(values.get(key));
                }
            }
            // Null when no key failed, as the listener expects; otherwise a copy of the map.
            failed = errors.isEmpty() ? null : new HashMap<K, GalnofenException>(errors);
        }
        regulator.removePending(this);
        listener.onComplete(found, failed);
    }
}
