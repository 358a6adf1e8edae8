package galnofen.android.impl.callback.storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Names one item of a Storage. It travels in a cargo under the storage's name.
 */
public class Key {

    private final String storageName;
    private final String id;

    Key(String storageName, String id) {
        this.storageName = storageName;
        this.id = id;
    }

    /**
     * Takes back the key that bindKeyToCargo put into the cargo for this storage.
     */
    public Key(JSONObject cargo, String storageName) throws JSONException {
        this(storageName, cargo.getString(storageName));
    }

    public void bindKeyToCargo(JSONObject cargo) throws JSONException {
        cargo.put(storageName, id);
    }

    String getId() {
        return id;
    }
}
