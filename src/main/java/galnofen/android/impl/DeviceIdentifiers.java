/*
 * Gives this install a stable id: the constructor reads it from the Store, and only on first run
 * makes a random UUID and saves it, so every later construction over the same Store yields the
 * same id.
 */
package galnofen.android.impl;

import java.util.UUID;

import galnofen.android.impl.services.Store;

/**
 * Identifies this install with a UUID made once and kept in the Store.
 */
public class DeviceIdentifiers {

    private static final String INSTALL_ID_KEY = "installId";

    private final InstallId installId;

    public DeviceIdentifiers(Store store) {
        String id = store.get(INSTALL_ID_KEY);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.put(INSTALL_ID_KEY, id);
        }
        this.installId = new InstallId(id);
    }

    public InstallId getInstallId() {
        return installId;
    }

    public static class InstallId {

        private final String id;

        private InstallId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
