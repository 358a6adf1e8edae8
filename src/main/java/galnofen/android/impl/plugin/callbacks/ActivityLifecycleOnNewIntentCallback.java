package galnofen.android.impl.plugin.callbacks;

import android.app.Activity;
import android.content.Intent;

import galnofen.android.Callback;

/**
 * Hears the intents that the host activity receives in onNewIntent.
 */
public interface ActivityLifecycleOnNewIntentCallback extends Callback {

    void onNewIntent(Activity activity, Intent intent);
}
