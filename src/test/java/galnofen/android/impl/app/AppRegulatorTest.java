/*
 * Checks AppRegulator lookups. A found App is kept, and an unknown id yields an error keyed by
 * that id. While offline, a stored App is answered without the backend.
 */
package galnofen.android.impl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import galnofen.android.App;
import galnofen.android.GalnofenException;
import galnofen.android.SdkTestCase;
import galnofen.android.impl.util.regulator.CollectorListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppRegulatorTest extends SdkTestCase {

    /**
     * The App found, or else the error map.
     */
    private Object find(String appId) throws Exception {
        // The listener is called asynchronously, and the queue lets find block until the answer
        // arrives.
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
        galnofen.getModule(AppRegulator.class).findAppWithAppId(appId, new CollectorListener<String, App>() {
            @Override
            public void onComplete(ArrayList<App> values, HashMap<String, GalnofenException> errors) {
                // With one id asked, an empty value list means that id failed, so the error map is
                // handed over instead.
                answers.add(values.isEmpty() ? errors : values.get(0));
            }
        });
        return next(answers);
    }

    @Test
    public void findsAnAppKeepsItAndAnswersOfflineFromTheStore() throws Exception {
        assertEquals("Dragon Tiles", ((App) find("app1")).toJson().getString("name"));
        assertTrue(((HashMap<?, ?>) find("nope")).get("nope") instanceof GalnofenException);

        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Removing app1 from the object cache makes the offline lookup be answered from what was
        // stored.
        galnofen.getGalnofenServices().getObjectCache().remove(App.class, "app1");
        assertEquals("Dragon Tiles", ((App) find("app1")).toJson().getString("name"));
        // Only the two earlier online lookups, app1 and nope, reached the backend.
        assertEquals(2, backend.received("findOneApp").size());
        assertEquals("app2", ((App) find("app2")).getAppId());
        // app2 was never stored, so even while offline it is fetched, raising the count to three.
        assertEquals(3, backend.received("findOneApp").size());
    }
}
