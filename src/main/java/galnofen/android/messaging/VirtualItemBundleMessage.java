/*
 * Types a Message to virtual item bundles, so its acknowledgments are
 * VirtualItemBundleAcknowledgment objects, and keeps an assembled VirtualItemBundle as a field
 * next to the message JSON.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;
import galnofen.android.virtualitem.VirtualItemBundle;

import org.json.JSONObject;

/**
 * A message that carries a bundle of virtual items.
 */
public class VirtualItemBundleMessage extends Message<VirtualItemBundleAcknowledgment> {

    /**
     * Set once in the constructor and returned by the getter as the same reference, never re-read
     * from data.
     */
    private final VirtualItemBundle virtualItemBundle;

    public VirtualItemBundleMessage(JSONObject data, SourceAddress source, TargetAddress target,
            AcknowledgmentFactory<VirtualItemBundleAcknowledgment> acknowledgmentFactory,
            VirtualItemBundle virtualItemBundle) {
        super(data, source, target, acknowledgmentFactory);
        this.virtualItemBundle = virtualItemBundle;
    }

    public VirtualItemBundle getVirtualItemBundle() {
        return virtualItemBundle;
    }
}
