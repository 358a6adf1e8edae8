/*
 * Checks that ChannelRegulator.findChannelByChannelId resolves a known channel to its JSON, and
 * reports an unknown id as an error keyed by that id. It then re-initializes against a backend
 * that is already stopped, with the device marked offline, and expects the known channel to still
 * be answered with no errors. Each listener answer is pushed onto a blocking queue and taken in
 * call order with next.
 */
package galnofen.android.messaging.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import galnofen.android.GalnofenException;
import galnofen.android.SdkTestCase;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.util.regulator.CollectorListener;
import galnofen.android.messaging.Channel;
import galnofen.android.messaging.impl.regulators.ChannelRegulator;
import galnofen.stub.BackendStub;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ChannelRegulatorTest extends SdkTestCase {

    @Test
    public void findsAChannelThroughTheApiKeepsItAndAnswersOfflineFromTheStore() throws Exception {
        // A thread-safe queue, so answers delivered on another thread can be taken here in the
        // order the lookups completed.
        final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
        CollectorListener<String, Channel> listener = new CollectorListener<String, Channel>() {
            @Override
            public void onComplete(ArrayList<Channel> values, HashMap<String, GalnofenException> errors) {
                answers.add(new Object[] { values, errors });
            }
        };
        galnofen.getModule(ChannelRegulator.class).findChannelByChannelId("channel1", listener);
        Object[] answer = next(answers);
        assertEquals("General", ((Channel) ((ArrayList<?>) answer[0]).get(0)).toJson().getString("name"));
        assertNull(answer[1]);
        galnofen.getModule(ChannelRegulator.class).findChannelByChannelId("none", listener);
        answer = next(answers);
        assertTrue(((ArrayList<?>) answer[0]).isEmpty());
        // Failure is reported per requested id: the values list is empty and the errors map holds
        // the exception under "none".
        assertEquals("Unknown channelId: none", ((HashMap<?, GalnofenException>) answer[1]).get("none").getMessage());

        // a new start on this device has an empty cache; offline and with the backend gone, the store answers
        BackendStub gone = new BackendStub(new File("stubs/data.json"));
        // start(0) binds any free port and returns the address init is given; stopping the server
        // right after leaves that address unanswered for the rest of the test. galnofen now refers
        // to this new instance.
        galnofen = GalnofenInternal.init(RuntimeEnvironment.getApplication(), gone.start(0));
        gone.stop();
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the active network and broadcasting the change, then idling the main looper,
        // runs the queued broadcast delivery so receivers see the device as offline before the
        // lookup.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        galnofen.getModule(ChannelRegulator.class).findChannelByChannelId("channel1", listener);
        answer = next(answers);
        assertEquals("General", ((Channel) ((ArrayList<?>) answer[0]).get(0)).toJson().getString("name"));
        // As in the first lookup, success means errors is null rather than an empty map.
        assertNull(answer[1]);
    }
}
