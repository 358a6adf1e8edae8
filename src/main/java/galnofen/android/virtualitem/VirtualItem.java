package galnofen.android.virtualitem;

/**
 * An item of the app's virtual economy, named by its id.
 */
public class VirtualItem {

    private final String id;

    public VirtualItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
