package galnofen.android;

/**
 * Base of every exception that the SDK reports. Built through ExceptionManager.
 */
public class GalnofenException extends Exception {

    public GalnofenException(String message) {
        super(message);
    }

    public GalnofenException(String message, Throwable cause) {
        super(message, cause);
    }
}
