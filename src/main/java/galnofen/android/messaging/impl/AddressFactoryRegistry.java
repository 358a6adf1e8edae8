package galnofen.android.messaging.impl;

import java.util.HashMap;

/**
 * The address factories, found by address type ("ty") or by address class.
 */
public class AddressFactoryRegistry {

    private final HashMap<String, AddressFactory> byType = new HashMap<String, AddressFactory>();
    private final HashMap<Class<?>, AddressFactory> byClass = new HashMap<Class<?>, AddressFactory>();

    public void register(AddressFactory factory) {
        byType.put(factory.getType(), factory);
        byClass.put(factory.getAddressClass(), factory);
    }

    /**
     * Null for an unknown type.
     */
    public AddressFactory get(String type) {
        return byType.get(type);
    }

    public AddressFactory getByClass(Class<?> addressClass) {
        return byClass.get(addressClass);
    }
}
