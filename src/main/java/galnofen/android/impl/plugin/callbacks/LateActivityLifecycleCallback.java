package galnofen.android.impl.plugin.callbacks;

/**
 * An ActivityLifecycleCallback that, when added after the activity was created, is caught up to
 * the current state, or at the next create, start or resume.
 */
public interface LateActivityLifecycleCallback extends ActivityLifecycleCallback {
}
