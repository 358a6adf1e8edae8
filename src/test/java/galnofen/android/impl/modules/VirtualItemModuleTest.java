/*
 * Checks that VirtualItemModule answers an added VirtualItem by its name through getProduct.
 */
package galnofen.android.impl.modules;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import galnofen.android.SdkTestCase;
import galnofen.android.virtualitem.VirtualItem;

import org.junit.Test;

public class VirtualItemModuleTest extends SdkTestCase {

    @Test
    public void answersTheItemsThatTheAppAdded() throws Exception {
        VirtualItemModule module = galnofen.getModule(VirtualItemModule.class);
        VirtualItem gem = new VirtualItem("gem");
        module.addVirtualItem(gem);
        assertSame(gem, module.getProduct("gem"));
        // getProduct answers null for a name never added.
        assertNull(module.getProduct("coin"));
    }
}
