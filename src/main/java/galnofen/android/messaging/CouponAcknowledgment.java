package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * An acknowledgment of a coupon message.
 */
public class CouponAcknowledgment extends Acknowledgment<CouponMessage> {

    public CouponAcknowledgment(JSONObject data, CouponMessage message) {
        super(data, message);
    }
}
