package galnofen.android.impl.serializer;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a GalnofenException into a string that can be stored, and back.
 */
public class SerializerManager {

    public String serializeException(GalnofenException exception) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", exception.getClass().getName());
        json.put("message", exception.getMessage());
        return json.toString();
    }

    /**
     * A class name that is not a GalnofenException gives a plain GalnofenException.
     */
    public GalnofenException deserializeException(String serialized) throws JSONException {
        JSONObject json = new JSONObject(serialized);
        return ExceptionManager.newExceptionWithFQCNAndMessage(SerializerManager.class.getClassLoader(),
                json.getString("class"), json.optString("message", null));
    }
}
