package galnofen.android;

/**
 * Told when this app's process comes to the foreground or goes to the background.
 */
public interface AppLifecycleCallback extends Callback {

    void onAppEnterForeground();

    void onAppEnterBackground();
}
