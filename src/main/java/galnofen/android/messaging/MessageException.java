package galnofen.android.messaging;

import galnofen.android.GalnofenException;

/**
 * A messaging failure: a query that cannot run, or a message or acknowledgment that cannot be built.
 */
public class MessageException extends GalnofenException {

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
