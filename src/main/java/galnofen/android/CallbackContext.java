package galnofen.android;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opaque token that a caller passes with a request and gets back with its callback.
 */
public class CallbackContext {

    private static final String CARGO_KEY = "callbackContext";

    private final String id = UUID.randomUUID().toString();

    /**
     * Puts the context's id into the cargo of an API call; a null context binds nothing.
     */
    public static void bindToCargo(JSONObject cargo, CallbackContext callbackContext) throws JSONException {
        if (callbackContext != null) {
            cargo.put(CARGO_KEY, callbackContext.id);
        }
    }
}
