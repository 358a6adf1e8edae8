package galnofen.android.impl.callback.storage;

import java.util.HashMap;
import java.util.UUID;

/**
 * Keeps items under keys until each is taken back once.
 */
public class Storage<T> {

    private final String name;
    private final HashMap<String, T> items = new HashMap<String, T>();

    public Storage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized Key put(T item) {
        Key key = new Key(name, UUID.randomUUID().toString());
        items.put(key.getId(), item);
        return key;
    }

    /**
     * Null for a key that was never given or was already taken back.
     */
    public synchronized T getAndFreeStorage(Key key) {
        return items.remove(key.getId());
    }
}
