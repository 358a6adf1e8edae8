package galnofen.android.messaging;

/**
 * Whom a message is from.
 */
public interface SourceAddress {
}
