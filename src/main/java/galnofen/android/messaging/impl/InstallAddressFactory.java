/*
 * Maps address type "i" to InstallAddress for AddressFactoryRegistry, and inherits the null
 * current-user source address.
 */
package galnofen.android.messaging.impl;

import galnofen.android.messaging.InstallAddress;

import org.json.JSONObject;

/**
 * Builds install addresses, type "i".
 */
public class InstallAddressFactory extends AddressFactory {

    public InstallAddressFactory() {
        super("i", InstallAddress.class);
    }

    @Override
    public MessageAddressData createAddress(JSONObject json) {
        // Wraps the JSON unchanged.
        return new InstallAddress(json);
    }
}
