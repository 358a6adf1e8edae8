package galnofen.android.impl.util.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * Every interface that the class or its superclasses implement, their super-interfaces
     * included, each once, in a list the caller may change.
     */
    public static List<Class<?>> getAllInterfaces(Class<?> clz) {
        List<Class<?>> interfaces = new ArrayList<Class<?>>();
        for (Class<?> c = clz; c != null; c = c.getSuperclass()) {
            addInterfaces(c, interfaces);
        }
        return interfaces;
    }

    private static void addInterfaces(Class<?> clz, List<Class<?>> interfaces) {
        for (Class<?> i : clz.getInterfaces()) {
            if (!interfaces.contains(i)) {
                interfaces.add(i);
                addInterfaces(i, interfaces);
            }
        }
    }
}
