package galnofen.android.impl;

import galnofen.android.GalnofenException;

/**
 * Thrown by GalnofenInternal.getModule for a class that is not one of the SDK's parts.
 */
public class ModuleNotFoundException extends GalnofenException {

    public ModuleNotFoundException(String message) {
        super(message);
    }
}
