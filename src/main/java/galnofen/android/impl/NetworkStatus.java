package galnofen.android.impl;

/**
 * Connectivity as last broadcast by the system.
 */
public class NetworkStatus {

    private final boolean online;

    public NetworkStatus(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
