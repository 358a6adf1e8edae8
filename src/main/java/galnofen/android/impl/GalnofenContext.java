package galnofen.android.impl;

import android.content.Context;

/**
 * Holds the Android context that the SDK was started with.
 */
public class GalnofenContext {

    private final Context context;

    public GalnofenContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
