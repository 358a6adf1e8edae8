/*
 * Relays an activity's lifecycle events to the ActivityLifecycleCallback and
 * ActivityLifecycleOnNewIntentCallback that the callback center returns for the default and system
 * channels. It also records the latest state, activity and saved bundle, so callbacks registered
 * late can be brought up to date. The handler registers itself with the callback center as a
 * change listener. A LateActivityLifecycleCallback added while the state is CREATED, STARTED or
 * RESUMED gets the missed events at once; one added in any other state is queued until the next
 * onCreate, onStart or onResume. After most events it checks this process's importance and raises
 * app foreground or background notifications when that importance changes.
 */
package galnofen.android.impl;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import galnofen.android.AppLifecycleCallback;
import galnofen.android.Callback;
import galnofen.android.impl.callback.Channel;
import galnofen.android.impl.callback.proxy.DefaultProxyInvocationHandler;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleOnNewIntentCallback;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.impl.plugin.callbacks.LateActivityLifecycleCallback;
import galnofen.android.impl.util.Logger;

public class ActivityLifecycleHandler implements CallbackChangeCallback {
    private static final Logger LOGGER = new Logger(ActivityLifecycleHandler.class);

    /**
     * Only CREATED, STARTED and RESUMED lead to a replay; the other values, including the initial
     * NONE, cause late callbacks to be queued instead.
     */
    private enum ActivityState {
        NONE, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    }

    private final ActivityManager _activityManager;
    private GalnofenServices _services;
    private GalnofenContext _galnofenContext;

    /**
     * Late callbacks waiting for the next create, start or resume; the LinkedHashSet keeps them in
     * registration order and holds each callback only once.
     */
    private final Set<ActivityLifecycleCallback> deferredActivityLifecycleCallbacks;

    /**
     * Importance of this process at the last refresh; it starts at 0, so the first refresh that
     * finds the process with a nonzero importance raises an event.
     */
    private int lastImportance = 0;

    private Activity currentActivity;
    /**
     * Set at the start of each lifecycle method, before dispatch, so replays and late additions
     * see the new state.
     */
    private ActivityState currentActivityState;
    /**
     * Kept so that replays can pass to onCreate the same bundle the activity received.
     */
    private Bundle currentSavedInstanceState;

    public ActivityLifecycleHandler(GalnofenServices services, GalnofenContext galnofenContext) {
        _activityManager = (ActivityManager) galnofenContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        _services = services;
        _galnofenContext = galnofenContext;
        this.deferredActivityLifecycleCallbacks = new LinkedHashSet<ActivityLifecycleCallback>();

        // The current activity starts as the context only when that context is an Activity;
        // otherwise it stays null until onCreate or onResume runs.
        if (galnofenContext.getContext() instanceof Activity) {
            currentActivity = (Activity) galnofenContext.getContext();
        }
        this.currentActivityState = ActivityState.NONE;
        // Registering as a CallbackChangeCallback makes the callback center report additions and
        // removals to onCallbackAdd and onCallbackRemove.
        services.getCallbackCenter().addCallback(this);
    }

    /**
     * Builds the dispatch target for the default and system channels; the deferred set is passed
     * as a copied list, so clearing the set later does not change what was handed over.
     */
    private ActivityLifecycleCallback getCallback() {
        List<Channel> channels = new ArrayList<Channel>();
        channels.add(_services.getCallbackCenter().getChannelManager().getDefaultChannel());
        channels.add(_services.getCallbackCenter().getChannelManager().getSystemChannel());

        return _services.getCallbackCenter().getCallback(ActivityLifecycleCallback.class, channels, null,
                new ArrayList<ActivityLifecycleCallback>(this.deferredActivityLifecycleCallbacks));
    }

    private ActivityLifecycleOnNewIntentCallback getOnNewIntentCallback() {
        return _services.getCallbackCenter().getCallback(ActivityLifecycleOnNewIntentCallback.class,
                _services.getCallbackCenter().getChannelManager().getDefaultChannel(),
                _services.getCallbackCenter().getChannelManager().getSystemChannel());
    }

    /**
     * Stores the activity and bundle, sets the state, dispatches, then replays to queued late
     * callbacks using the new state; for example, a callback queued while the state was NONE
     * receives just onCreate here.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.currentActivity = activity;
        this.currentSavedInstanceState = savedInstanceState;

        this.currentActivityState = ActivityState.CREATED;
        ActivityLifecycleCallback callback = getCallback();
        callback.onCreate(activity, savedInstanceState);
        handleDeferredLifeCyleCallbacks();
        refreshForegroundState(); 
    }

    /**
     * Leaves the current activity unchanged, since only onCreate and onResume replace it; queued
     * callbacks here receive onCreate and onStart.
     */
    public void onStart(Activity activity) {
        this.currentActivityState = ActivityState.STARTED;
        ActivityLifecycleCallback callback = getCallback();
        callback.onStart(activity);
        handleDeferredLifeCyleCallbacks();
        refreshForegroundState(); 
    }

    /**
     * Replaces the current activity before dispatch; a callback added while PAUSED is sent
     * onCreate, onStart and onResume together at this point.
     */
    public void onResume(Activity activity) {
        this.currentActivity = activity;

        this.currentActivityState = ActivityState.RESUMED;
        ActivityLifecycleCallback callback = getCallback();
        callback.onResume(activity);
        handleDeferredLifeCyleCallbacks();
        refreshForegroundState(); 
    }

    /**
     * Paused and later states queue late callbacks instead of replaying them, and this method does
     * not drain that queue.
     */
    public void onPause(Activity activity) {
        this.currentActivityState = ActivityState.PAUSED;
        ActivityLifecycleCallback callback = getCallback();
        callback.onPause(activity);
        refreshForegroundState(); 
    }

    public void onStop(Activity activity) {
        this.currentActivityState = ActivityState.STOPPED;
        ActivityLifecycleCallback callback = getCallback();
        callback.onStop(activity);
        refreshForegroundState(); 
    }

    /**
     * Marks the state DESTROYED, so late callbacks added afterwards are queued; no foreground
     * check follows this event.
     */
    public void onDestroy(Activity activity) {
        this.currentActivityState = ActivityState.DESTROYED;
        ActivityLifecycleCallback callback = getCallback();
        callback.onDestroy(activity);
    }

    /**
     * Sets the state back to STARTED, so late callbacks added from now on are replayed at once,
     * while ones already queued wait for the next create, start or resume.
     */
    public void onRestart(Activity activity) {
        this.currentActivityState = ActivityState.STARTED;
        ActivityLifecycleCallback callback = getCallback();
        callback.onRestart(activity);
        refreshForegroundState(); 
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ActivityLifecycleCallback callback = getCallback();
        callback.onActivityResult(activity, requestCode, resultCode, data);
        refreshForegroundState(); 
    }

    public void onSaveInstanceState(Bundle outState) {
        ActivityLifecycleCallback callback = getCallback();
        callback.onSaveInstanceState(outState);
    }

    /**
     * Uses the separate on-new-intent callback type, which does not involve the deferred queue and
     * does not change the recorded state.
     */
    public void onNewIntent(Activity activity, Intent intent) {
        ActivityLifecycleOnNewIntentCallback callback = getOnNewIntentCallback();
        callback.onNewIntent(activity, intent);
    }

    /**
     * Calls each callback behind the proxy directly instead of through it, and returns true if any
     * of them returned true. A callback that throws is logged, and the remaining callbacks still
     * run. This requires getCallback to return a java.lang.reflect.Proxy whose handler is a
     * DefaultProxyInvocationHandler.
     */
    @SuppressWarnings("unchecked")
    public boolean onBackPressed(Activity activity) {
        boolean retVal = false;
        InvocationHandler handler = Proxy.getInvocationHandler(getCallback());
        Set<ActivityLifecycleCallback> callbacks = (Set<ActivityLifecycleCallback>) ((DefaultProxyInvocationHandler) handler)
                .getCallbacks();
        // There is no early exit on true, so later callbacks still run after one has handled the
        // press.
        for (ActivityLifecycleCallback callback : callbacks) {
            try {
                if (callback.onBackPressed(activity)) {
                    retVal = true;
                }
            } catch (Exception exception) {
                LOGGER.d("Failed to handle onBackPressed.", exception);
            }
        }
        return retVal;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    /**
     * Synchronized so that concurrent refreshes compare and update lastImportance one at a time.
     */
    public void refreshForegroundState() {
        synchronized (this) {
            for (ActivityManager.RunningAppProcessInfo info : _activityManager.getRunningAppProcesses()) {
                // Only this process's entry matters, and the loop stops once it has been handled.
                if (info.pid != android.os.Process.myPid())
                    continue;
                // Events fire only on a change, and any importance other than
                // IMPORTANCE_FOREGROUND counts as background; IMPORTANCE_FOREGROUND, then
                // IMPORTANCE_VISIBLE twice, gives foreground, then background, then nothing.
                if (this.lastImportance != info.importance) {
                    switch (info.importance) {
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                        _services.getCallbackCenter().getCallbackOnSystemAndDefaultChannel(AppLifecycleCallback.class)
                                .onAppEnterForeground();
                        break;
                    default:
                        _services.getCallbackCenter().getCallbackOnSystemAndDefaultChannel(AppLifecycleCallback.class)
                                .onAppEnterBackground();
                        break;
                    }
                }
                lastImportance = info.importance;
                break;
            }
        }
    }

    /**
     * Brings a late callback up to the recorded state by calling the steps in lifecycle order;
     * NONE and the states after RESUMED match no case and send nothing.
     */
    private void replayLifeCycleEvents(ActivityLifecycleCallback callback) {
        switch (currentActivityState) {
        case RESUMED:
            callback.onCreate(currentActivity, currentSavedInstanceState);
            callback.onStart(currentActivity);
            callback.onResume(currentActivity);
            break;
        case STARTED:
            callback.onCreate(currentActivity, currentSavedInstanceState);
            callback.onStart(currentActivity);
            break;
        case CREATED:
            callback.onCreate(currentActivity, currentSavedInstanceState);
            break;
        }
    }

    /**
     * Replays to every queued callback using the state the caller has already updated, then
     * empties the queue so each callback is replayed only once.
     */
    private void handleDeferredLifeCyleCallbacks() {
        for (ActivityLifecycleCallback callback : this.deferredActivityLifecycleCallbacks) {
            replayLifeCycleEvents(callback);
        }
        this.deferredActivityLifecycleCallbacks.clear();
    }

    /**
     * Only LateActivityLifecycleCallback instances are handled; one added while RESUMED is sent
     * onCreate, onStart and onResume immediately, and one added while STOPPED waits for the next
     * create, start or resume.
     */
    @Override
    public void onCallbackAdd(Callback callback) {
        if (callback instanceof LateActivityLifecycleCallback) {
            switch (this.currentActivityState) {
            case RESUMED:
            case STARTED:
            case CREATED:
                replayLifeCycleEvents((LateActivityLifecycleCallback) callback);
                break;
            default:
                this.deferredActivityLifecycleCallbacks.add((LateActivityLifecycleCallback) callback);
                break;
            }
        }
    }

    @Override
    public void onCallbackRemove(Callback callback) {
        if (callback instanceof LateActivityLifecycleCallback) {
            this.deferredActivityLifecycleCallbacks.remove(callback);
        }
    }
}
