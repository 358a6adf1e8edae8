package galnofen.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.InstallationTracker;
import galnofen.android.impl.IntentStore;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;

/**
 * The manifest's INSTALL_REFERRER receiver: keeps the referrer intent in the IntentStore, and has
 * the InstallationTracker send it at once when the SDK is ready (else init sends it).
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = new Logger(InstallReferrerReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            new IntentStore(new Store(context, GalnofenInternal.STORE_NAME)).storeIntent(intent);
            if (GalnofenInternal.isReady()) {
                GalnofenInternal.getInstance().getModule(InstallationTracker.class).send();
            }
        } catch (Exception e) {
            LOGGER.w(e);
        }
    }
}
