package galnofen.android;

/**
 * Marker of every callback interface that the callback center registers and dispatches.
 */
public interface Callback {
}
