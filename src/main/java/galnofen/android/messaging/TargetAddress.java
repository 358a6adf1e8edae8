package galnofen.android.messaging;

/**
 * Whom a message is for.
 */
public interface TargetAddress {
}
