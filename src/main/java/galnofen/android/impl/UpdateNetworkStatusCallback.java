package galnofen.android.impl;

import galnofen.android.Callback;

/**
 * Told of every change of connectivity.
 */
public interface UpdateNetworkStatusCallback extends Callback {

    void onUpdateNetworkStatus(NetworkStatus networkStatus);
}
