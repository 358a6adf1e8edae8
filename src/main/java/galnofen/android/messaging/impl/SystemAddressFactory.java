/*
 * Ties the address code "s" to SystemAddress, building one from an address's JSON.
 */
package galnofen.android.messaging.impl;

import galnofen.android.messaging.SystemAddress;

import org.json.JSONObject;

/**
 * Builds system addresses, type "s".
 */
public class SystemAddressFactory extends AddressFactory {

    public SystemAddressFactory() {
        super("s", SystemAddress.class);
    }

    @Override
    public MessageAddressData createAddress(JSONObject json) {
        return new SystemAddress(json);
    }
}
