package galnofen.android.messaging;

import galnofen.android.messaging.impl.MessageAddressData;

import org.json.JSONObject;

/**
 * An install of the app as a message's source or target: {"ty": "i", "installId"}.
 */
public class InstallAddress extends MessageAddressData {

    public InstallAddress(JSONObject json) {
        super(json);
    }
}
