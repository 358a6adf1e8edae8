package galnofen.android.virtualitem;

/**
 * One line of a bundle: a virtual item and how many of it.
 */
public class VirtualItemAndQuantity {

    private final VirtualItem virtualItem;
    private final int quantity;

    public VirtualItemAndQuantity(VirtualItem virtualItem, int quantity) {
        this.virtualItem = virtualItem;
        this.quantity = quantity;
    }

    public VirtualItem getVirtualItem() {
        return virtualItem;
    }

    public int getQuantity() {
        return quantity;
    }
}
