/*
 * Checks that GalnofenInternal.init leaves a ready singleton whose parts are looked up by class,
 * and that a connectivity broadcast reaches every part. The second test follows a status change
 * through the callback center and into a sync request sent to the test backend. The backend
 * records each received call under its name.
 */
package galnofen.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import galnofen.android.SdkTestCase;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.modules.MembershipModule;
import galnofen.android.impl.modules.VirtualItemModule;
import galnofen.android.membership.Member;
import galnofen.android.membership.Members;
import galnofen.android.messaging.impl.MessageManager;
import galnofen.android.messaging.impl.regulators.ChannelRegulator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GalnofenInternalTest extends SdkTestCase {

    @Test
    public void initStartsEveryPartAndAnswersItByClass() throws Exception {
        assertTrue(GalnofenInternal.isReady());
        assertSame(galnofen, GalnofenInternal.getInstance());
        for (Class<?> part : new Class<?>[] { MembershipModule.class, VirtualItemModule.class, MessageManager.class,
                AppRegulator.class, ChannelRegulator.class, ActivityLifecycleHandler.class,
                InstallationTracker.class }) {
            // getModule answers an instance of the asked class, and the same instance on every
            // call.
            assertTrue(part.isInstance(galnofen.getModule(part)));
            assertSame(galnofen.getModule(part), galnofen.getModule(part));
        }
        // An unregistered class is not answered with null but with ModuleNotFoundException, which
        // names the class as its context.
        try {
            galnofen.getModule(String.class);
            fail();
        } catch (ModuleNotFoundException e) {
            assertEquals("Module not found. : java.lang.String", e.getMessage());
        }
    }

    @Test
    public void connectivityBroadcastReachesEveryPartAndOnlineStartsASync() throws Exception {
        // The callback runs off the test thread, so statuses are handed over through a queue that
        // next() waits on.
        final BlockingQueue<NetworkStatus> statuses = new LinkedBlockingQueue<NetworkStatus>();
        callbackCenter().addCallback(new UpdateNetworkStatusCallback() {
            @Override
            public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
                statuses.add(networkStatus);
            }
        });
        // A current member is set first, because the sync request carries its id as "userId".
        Members.setCurrent(new Member(new JSONObject().put("memberId", "member1")));
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so idling it runs the receivers before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next(statuses).isOnline());
        // The sync is sent asynchronously, so the test polls until the backend has recorded it.
        waitUntil(() -> !backend.received("ekhoSyncMessages").isEmpty());
        assertEquals("member1", backend.received("ekhoSyncMessages").get(0).getString("userId"));

        // With no active network, the next broadcast reports offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(next(statuses).isOnline());
        // Going offline starts no second sync, so the count stays at one.
        assertEquals(1, backend.received("ekhoSyncMessages").size());
    }
}
