package galnofen.android;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in backend on a loopback port and the SDK against it, as an app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected BackendStub backend;
    protected GalnofenInternal galnofen;

    @Before
    public void startSdk() throws Exception {
        backend = new BackendStub(new File("stubs/data.json"));
        galnofen = GalnofenInternal.init(RuntimeEnvironment.getApplication(), backend.start(0));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected CallbackCenter callbackCenter() {
        return galnofen.getGalnofenServices().getCallbackCenter();
    }

    /**
     * The next item that an asynchronous answer put into the queue; fails after five seconds.
     */
    protected static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer within five seconds", item);
        return item;
    }

    /**
     * Waits up to five seconds for a condition that asynchronous work makes true; the caller
     * asserts what it needs after.
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
    }
}
