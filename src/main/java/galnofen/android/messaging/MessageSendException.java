package galnofen.android.messaging;

import galnofen.android.GalnofenException;

/**
 * A message or acknowledgment that cannot be sent, such as one with no current member to send it.
 */
public class MessageSendException extends GalnofenException {

    public MessageSendException(String message) {
        super(message);
    }
}
