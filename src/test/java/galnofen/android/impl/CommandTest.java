/*
 * Checks how a command delivers its answer. By default only the inline callback gets it; when
 * asked, every registered callback gets it too. The caller's callback context comes back with the
 * answer, and a GalnofenException is delivered when the backend rejects the request or cannot be
 * reached.
 */
package galnofen.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import galnofen.android.App;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.SdkTestCase;
import galnofen.android.impl.app.FindOneAppCallback;
import galnofen.android.impl.app.FindOneAppCommand;

import org.junit.Test;

public class CommandTest extends SdkTestCase {

    /**
     * Captures each answer as [app, context, exception] so the test can wait for it with next and
     * check all three.
     */
    private static FindOneAppCallback into(final BlockingQueue<Object[]> queue) {
        return new FindOneAppCallback() {
            @Override
            public void onFindOneApp(App app, CallbackContext callbackContext, GalnofenException exception) {
                queue.add(new Object[] { app, callbackContext, exception });
            }
        };
    }

    @Test
    public void deliversTheAnswerOrErrorToTheInlineAndAllCallbacksWithItsContext() throws Exception {
        BlockingQueue<Object[]> inline = new LinkedBlockingQueue<Object[]>();
        BlockingQueue<Object[]> registered = new LinkedBlockingQueue<Object[]>();
        FindOneAppCallback registeredCallback = into(registered);
        callbackCenter().addCallback(registeredCallback);
        CallbackContext context = new CallbackContext();

        new FindOneAppCommand(galnofen, "nope").setCallback(into(inline)).setCallbackContext(context).execute();
        Object[] failed = next(inline);
        assertNull(failed[0]);
        assertSame(context, failed[1]);
        assertTrue(((GalnofenException) failed[2]).getMessage().contains("Unknown appId: nope"));

        new FindOneAppCommand(galnofen, "app1").setCallback(into(inline)).setInvokeAllCallbacks(true)
                .setCallbackContext(context).execute();
        for (Object[] answer : new Object[][] { next(inline), next(registered) }) {
            assertEquals("app1", ((App) answer[0]).getAppId());
            assertSame(context, answer[1]);
            assertNull(answer[2]);
        }
        // One answer was taken from this queue and none remain, so the earlier failed command,
        // sent without invokeAllCallbacks, never reached the registered callback.
        assertTrue(registered.isEmpty());
        // The second findOneApp request carried the callback context to the backend inside its
        // cargo.
        assertNotNull(backend.received("findOneApp").get(1).getJSONObject("cargo").optString("callbackContext", null));
        callbackCenter().removeCallback(registeredCallback);

        // With the backend stopped the request cannot complete, and the failure still reaches the
        // inline callback as a GalnofenException.
        backend.stop();
        new FindOneAppCommand(galnofen, "app1").setCallback(into(inline)).execute();
        assertTrue(next(inline)[2] instanceof GalnofenException);
    }
}
