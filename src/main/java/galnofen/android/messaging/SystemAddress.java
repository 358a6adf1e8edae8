package galnofen.android.messaging;

import galnofen.android.messaging.impl.MessageAddressData;

import org.json.JSONObject;

/**
 * The backend as a message's source or target: {"ty": "s", "systemId"}.
 */
public class SystemAddress extends MessageAddressData {

    public SystemAddress(JSONObject json) {
        super(json);
    }
}
