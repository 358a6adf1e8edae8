package galnofen.android.impl.vars;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's variables that decide whom a message is from and for: "installId" and "memberId".
 */
public class ModvarsManager {

    private final Map<String, String> vars = new HashMap<String, String>();

    /**
     * A null value removes the variable.
     */
    public synchronized void put(String key, String value) {
        if (value == null) {
            vars.remove(key);
        } else {
            vars.put(key, value);
        }
    }

    /**
     * A copy, so later changes do not reach a context built from it.
     */
    public synchronized Map<String, String> getAll() {
        return new HashMap<String, String>(vars);
    }
}
