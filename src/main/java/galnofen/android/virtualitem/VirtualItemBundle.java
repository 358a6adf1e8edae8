package galnofen.android.virtualitem;

import java.util.ArrayList;

/**
 * The virtual items, with their quantities, that a coupon or a bundle message grants.
 */
public class VirtualItemBundle {

    private final ArrayList<VirtualItemAndQuantity> virtualItems;

    public VirtualItemBundle(ArrayList<VirtualItemAndQuantity> virtualItems) {
        this.virtualItems = virtualItems;
    }

    public ArrayList<VirtualItemAndQuantity> getVirtualItems() {
        return virtualItems;
    }
}
