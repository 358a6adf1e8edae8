/*
 * Drives the SDK's activity lifecycle handler by hand with a Robolectric activity and checks three
 * behaviours through recording callbacks. First, every lifecycle event reaches callbacks on both
 * the default and system channels, and each callback is asked about back presses. Second,
 * callbacks marked late are given the create and start events they missed. Third, changes in this
 * process's importance are reported as the app entering the foreground or background. Each test
 * registers its callbacks in the callback center of the SDK that the base class starts fresh.
 */
package galnofen.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import galnofen.android.AppLifecycleCallback;
import galnofen.android.SdkTestCase;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleOnNewIntentCallback;
import galnofen.android.impl.plugin.callbacks.LateActivityLifecycleCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivityLifecycleHandlerTest extends SdkTestCase {

    /**
     * Appends one word per event to its log so a test can compare the exact order of calls;
     * onActivityResult also records the request code.
     */
    public static class Recorder implements ActivityLifecycleCallback, ActivityLifecycleOnNewIntentCallback {
        final List<String> log = new ArrayList<String>();
        /**
         * What onBackPressed answers; false unless a test sets it.
         */
        boolean consume;

        public void onCreate(Activity activity, Bundle savedInstanceState) { log.add("create"); }
        public void onStart(Activity activity) { log.add("start"); }
        public void onResume(Activity activity) { log.add("resume"); }
        public void onPause(Activity activity) { log.add("pause"); }
        public void onStop(Activity activity) { log.add("stop"); }
        public void onDestroy(Activity activity) { log.add("destroy"); }
        public void onRestart(Activity activity) { log.add("restart"); }
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            log.add("result" + requestCode);
        }
        public void onSaveInstanceState(Bundle outState) { log.add("save"); }
        public void onNewIntent(Activity activity, Intent intent) { log.add("intent"); }
        public boolean onBackPressed(Activity activity) {
            log.add("back");
            return consume;
        }
    }

    /**
     * Adds only the late marker interface, so any difference in what it logs comes from how the
     * handler treats late callbacks.
     */
    public static class Late extends Recorder implements LateActivityLifecycleCallback {
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private ActivityLifecycleHandler handler() throws Exception {
        return galnofen.getModule(ActivityLifecycleHandler.class);
    }

    /**
     * Fakes the process list the activity manager reports. The other entry, one pid higher, is
     * foreground in every call, so the background reports in the test can only come from this
     * process's own importance.
     */
    private void setImportance(int importance) {
        RunningAppProcessInfo other = new RunningAppProcessInfo("other", android.os.Process.myPid() + 1, null);
        other.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        RunningAppProcessInfo mine = new RunningAppProcessInfo("mine", android.os.Process.myPid(), null);
        mine.importance = importance;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(other, mine));
    }

    @Test
    public void relaysEveryEventToDefaultAndSystemCallbacksAndAsksAllOnBackPressed() throws Exception {
        Recorder user = new Recorder();
        Recorder system = new Recorder();
        callbackCenter().addCallback(user);
        callbackCenter().addCallbackToSystemChannel(system);
        ActivityLifecycleHandler handler = handler();
        handler.onCreate(activity, new Bundle());
        handler.onStart(activity);
        handler.onResume(activity);
        handler.onActivityResult(activity, 3, Activity.RESULT_OK, null);
        handler.onSaveInstanceState(new Bundle());
        handler.onNewIntent(activity, new Intent());
        handler.onPause(activity);
        handler.onStop(activity);
        handler.onRestart(activity);
        handler.onDestroy(activity);
        List<String> expected = Arrays.asList("create", "start", "resume", "result3", "save", "intent",
                "pause", "stop", "restart", "destroy");
        assertEquals(expected, user.log);
        assertEquals(expected, system.log);

        // Neither recorder consumes the press yet, so the handler answers false.
        assertFalse(handler.onBackPressed(activity));
        system.consume = true;
        // A callback that throws; the assertions below show the exception does not escape
        // onBackPressed and the other callbacks are still asked.
        Recorder failing = new Recorder() {
            @Override
            public boolean onBackPressed(Activity activity) {
                throw new IllegalStateException("back");
            }
        };
        callbackCenter().addCallback(failing);
        assertTrue(handler.onBackPressed(activity));
        // Each recorder logged exactly two presses. So on the second press both were asked, even
        // though the system recorder returned true and the failing callback threw.
        assertEquals(Arrays.asList("back", "back"), user.log.subList(expected.size(), user.log.size()));
        assertEquals(Arrays.asList("back", "back"), system.log.subList(expected.size(), system.log.size()));
    }

    @Test
    public void lateCallbackIsCaughtUpNowOrAtTheNextCreateStartOrResume() throws Exception {
        CallbackCenter center = callbackCenter();
        ActivityLifecycleHandler handler = handler();
        Late beforeCreate = new Late();
        Late cancelled = new Late();
        // Added before any event, so there is nothing to replay yet. The cancelled callback shows
        // that removal from the system channel also stops later events.
        center.addCallback(beforeCreate);
        center.addCallbackToSystemChannel(cancelled);
        center.removeCallbackOnSystemChannel(cancelled);
        assertTrue(beforeCreate.log.isEmpty());
        handler.onCreate(activity, null);
        handler.onStart(activity);
        assertEquals(Arrays.asList("create", "start"), beforeCreate.log);
        assertTrue(cancelled.log.isEmpty());

        Late whileStarted = new Late();
        // Added after create and start, it is caught up at once, inside addCallback.
        center.addCallback(whileStarted);
        assertEquals(Arrays.asList("create", "start"), whileStarted.log);

        handler.onPause(activity);
        Late whilePaused = new Late();
        // While paused, nothing is replayed when the callback is added. The next resume delivers
        // the missed create and start first, then the resume itself.
        center.addCallback(whilePaused);
        assertTrue(whilePaused.log.isEmpty());
        handler.onResume(activity);
        assertEquals(Arrays.asList("create", "start", "resume"), whilePaused.log);
        // The callback registered from the start saw every event once, with nothing replayed to
        // it.
        assertEquals(Arrays.asList("create", "start", "pause", "resume"), beforeCreate.log);
    }

    @Test
    public void importanceChangesOfThisProcessTellForegroundAndBackground() throws Exception {
        final List<String> log = new ArrayList<String>();
        callbackCenter().addCallbackToSystemChannel(new AppLifecycleCallback() {
            @Override
            public void onAppEnterForeground() {
                log.add("foreground");
            }

            @Override
            public void onAppEnterBackground() {
                log.add("background");
            }
        });
        ActivityLifecycleHandler handler = handler();
        // Each importance is set before the event that should observe it.
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        handler.onResume(activity);
        handler.onPause(activity);
        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        handler.onStop(activity);
        setImportance(RunningAppProcessInfo.IMPORTANCE_SERVICE);
        handler.onRestart(activity);
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        handler.onStart(activity);
        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        handler.onDestroy(activity);
        // Four reports for six events: the two background entries fall between the two foreground
        // ones, and nothing follows the last foreground.
        assertEquals(Arrays.asList("foreground", "background", "background", "foreground"), log);
    }
}
