/*
 * Checks that an install referrer broadcast is sent to the backend exactly once and that its
 * stored copy is deleted afterwards.
 */
package galnofen.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import galnofen.android.InstallReferrerReceiver;
import galnofen.android.SdkTestCase;
import galnofen.android.impl.services.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InstallationTrackerTest extends SdkTestCase {

    @Test
    public void sendsTheStoredReferrerOnceAndDeletesIt() throws Exception {
        // Called while nothing is stored; the single backend call counted below shows this first
        // send reached nothing.
        galnofen.getModule(InstallationTracker.class).send();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(InstallationTracker.ACTION_GOOGLE_INSTALL_REFERRER);
        intent.putExtra("referrer", "utm_source=shop");
        intent.putExtra("count", 3);
        new InstallReferrerReceiver().onReceive(context, intent);
        // Once the receiver has handled the intent, the intent is no longer in the IntentStore
        // under the referrer action.
        assertNull(new IntentStore(new Store(context, GalnofenInternal.STORE_NAME))
                .getIntent(InstallationTracker.ACTION_GOOGLE_INSTALL_REFERRER));
        waitUntil(() -> !backend.received("setInstallReferrer").isEmpty());
        List<JSONObject> calls = backend.received("setInstallReferrer");
        assertEquals(1, calls.size());
        assertEquals("utm_source=shop", calls.get(0).getString("referrer"));
        // Only the referrer is forwarded; other extras such as "count" are dropped.
        assertFalse(calls.get(0).has("count"));
    }
}
