package galnofen.android.messaging;

import galnofen.android.GalnofenException;

/**
 * Messaging JSON that is no message or acknowledgment.
 */
public class MessageInvalidException extends GalnofenException {

    public MessageInvalidException(String message) {
        super(message);
    }
}
