/*
 * Holds a coupon message's details beside the message data, addresses and acknowledgment factory:
 * its code, name, description, image, time bounds and virtual item bundle. All of them are fixed
 * at construction and read back through getters.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;
import galnofen.android.virtualitem.VirtualItemBundle;

import org.json.JSONObject;

/**
 * A coupon message: the coupon of a campaign and the virtual items that it grants.
 */
public class CouponMessage extends Message<CouponAcknowledgment> {

    private final String code;
    private final String name;
    private final String description;
    private final String image;
    /**
     * startTime and endTime are stored exactly as given; no check on their order or unit is made
     * here.
     */
    private final long startTime;
    private final long endTime;
    private final VirtualItemBundle virtualItemBundle;

    public CouponMessage(JSONObject data, SourceAddress source, TargetAddress target,
            AcknowledgmentFactory<CouponAcknowledgment> acknowledgmentFactory, String code,
            String name, String description, String image, long startTime, long endTime,
            VirtualItemBundle virtualItemBundle) {
        // The shared message parts go to the superclass first, as Java requires, before the coupon
        // fields are set.
        super(data, source, target, acknowledgmentFactory);
        this.code = code;
        this.name = name;
        this.description = description;
        this.image = image;
        this.startTime = startTime;
        this.endTime = endTime;
        this.virtualItemBundle = virtualItemBundle;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public VirtualItemBundle getVirtualItemBundle() {
        return virtualItemBundle;
    }
}
