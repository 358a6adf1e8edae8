package galnofen.android.messaging.impl;

import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;

import org.json.JSONObject;

/**
 * Turns the address JSON of one "ty" into its address class and back.
 */
public abstract class AddressFactory {

    private final String type;
    private final Class<? extends MessageAddressData> addressClass;

    protected AddressFactory(String type, Class<? extends MessageAddressData> addressClass) {
        this.type = type;
        this.addressClass = addressClass;
    }

    public String getType() {
        return type;
    }

    public Class<? extends MessageAddressData> getAddressClass() {
        return addressClass;
    }

    public abstract MessageAddressData createAddress(JSONObject json);

    /**
     * The address of the current user of this type; null when there is none. Only the member
     * type has one.
     */
    public SourceAddress createCurrentUserSourceAddress(MessagingEventContext messagingEventContext) {
        return null;
    }

    public JSONObject createJsonFromSourceAddress(SourceAddress sourceAddress) {
        return ((MessageAddressData) sourceAddress).toJson();
    }

    public JSONObject createJsonFromTargetAddress(TargetAddress targetAddress) {
        return ((MessageAddressData) targetAddress).toJson();
    }
}
