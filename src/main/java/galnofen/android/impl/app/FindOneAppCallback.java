package galnofen.android.impl.app;

import galnofen.android.App;
import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Gets the answer of a FindOneAppCommand: the App, or the error of the lookup.
 */
public interface FindOneAppCallback extends Callback {

    void onFindOneApp(App app, CallbackContext callbackContext, GalnofenException exception);
}
