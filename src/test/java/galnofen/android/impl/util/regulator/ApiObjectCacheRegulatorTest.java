/*
 * Tests ApiObjectCacheRegulator through AppRegulator. Asked keys already in the object cache are
 * answered from it, and the rest are fetched from the backend and cached. The listener gets one
 * completion with the values and a map holding the error of each failed key.
 */
package galnofen.android.impl.util.regulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import galnofen.android.App;
import galnofen.android.GalnofenException;
import galnofen.android.SdkTestCase;
import galnofen.android.impl.app.AppRegulator;

import org.json.JSONObject;
import org.junit.Test;

public class ApiObjectCacheRegulatorTest extends SdkTestCase {

    /**
     * Each completion is queued as {values, errors}, so tests can wait for it with next().
     */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();

    private AppRegulator lookup(String... appIds) throws Exception {
        AppRegulator regulator = galnofen.getModule(AppRegulator.class);
        regulator.regulatesApi(new ArrayList<String>(Arrays.asList(appIds)), new CollectorListener<String, App>() {
            @Override
            public void onComplete(ArrayList<App> values, HashMap<String, GalnofenException> errors) {
                answers.add(new Object[] { values, errors });
            }
        });
        return regulator;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void answersCachedKeysAndFetchesOnlyTheMissingOnes() throws Exception {
        lookup("app1");
        Object[] answer = next(answers);
        // When every key succeeds, the error map is null, not empty.
        assertNull(answer[1]);
        App app1 = ((ArrayList<App>) answer[0]).get(0);
        assertSame(app1, galnofen.getGalnofenServices().getObjectCache().getValue(App.class, "app1"));

        lookup("app1", "app2");
        answer = next(answers);
        assertNull(answer[1]);
        ArrayList<App> values = (ArrayList<App>) answer[0];
        // app1 is answered from the cache, and the values follow the order of the keys asked.
        assertSame(app1, values.get(0));
        assertEquals("app2", values.get(1).getAppId());
        List<JSONObject> calls = backend.received("findOneApp");
        // Only app2 was fetched for the second lookup.
        assertEquals(2, calls.size());
        assertEquals("app2", calls.get(1).getString("appId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void completesOnceWithValuesAndTheErrorOfEachFailedKey() throws Exception {
        AppRegulator regulator = lookup("nope", "app2", "nope");
        Object[] answer = next(answers);
        // "nope" is asked twice but fetched once, giving two backend calls in all and one error
        // entry. The backend's message is carried in that error.
        assertEquals(1, ((ArrayList<App>) answer[0]).size());
        HashMap<String, GalnofenException> errors = (HashMap<String, GalnofenException>) answer[1];
        assertEquals(1, errors.size());
        assertTrue(errors.get("nope").getMessage().contains("Unknown appId: nope"));
        assertEquals(2, backend.received("findOneApp").size());

        App reported = new App(new JSONObject().put("appId", "nope"));
        // A report after completion does not call the listener again, but the reported App is
        // still cached.
        regulator.report(reported);
        assertTrue(answers.isEmpty());
        assertSame(reported, galnofen.getGalnofenServices().getObjectCache().getValue(App.class, "nope"));
    }
}
