package galnofen.android.impl.plugin.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.Callback;

/**
 * Hears the host activity's lifecycle as ActivityLifecycleHandler relays it.
 */
public interface ActivityLifecycleCallback extends Callback {

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onRestart(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);

    /**
     * True when the callback consumed the press.
     */
    boolean onBackPressed(Activity activity);
}
