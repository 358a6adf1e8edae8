package galnofen.android.impl.modules;

import java.util.HashMap;

import galnofen.android.virtualitem.VirtualItem;

/**
 * The virtual items that the app adds, by id; messages name their products by these ids.
 */
public class VirtualItemModule {

    private final HashMap<String, VirtualItem> virtualItems = new HashMap<String, VirtualItem>();

    public synchronized void addVirtualItem(VirtualItem virtualItem) {
        virtualItems.put(virtualItem.getId(), virtualItem);
    }

    /**
     * Null for an id that was never added.
     */
    public synchronized VirtualItem getProduct(String id) {
        return virtualItems.get(id);
    }
}
