package galnofen.android.membership;

import galnofen.android.GalnofenException;

/**
 * Thrown by a membership command that needs the current member when none is set.
 */
public class CurrentMemberNotFoundException extends GalnofenException {

    public CurrentMemberNotFoundException(String message) {
        super(message);
    }
}
