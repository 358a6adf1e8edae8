/*
 * Supplies the coupon message type's code and builds coupon acknowledgments; the shared base class
 * handles the callbacks.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.CouponAcknowledgment;
import galnofen.android.messaging.CouponMessage;
import galnofen.android.messaging.impl.MessagingData;

/**
 * Handles the acknowledgments of the coupon messages.
 */
public class CouponAcknowledgmentHandler
        extends BaseAcknowledgmentHandler<CouponAcknowledgment, CouponMessage> {

    public CouponAcknowledgmentHandler(CallbackCenter callbackCenter) {
        super(callbackCenter);
    }

    @Override
    public String getType() {
        return "q";
    }

    @Override
    public CouponAcknowledgment createAcknowledgment(MessagingData messagingData,
            CouponMessage message) throws Exception {
        // Pairs the JSON form of the stored data with the coupon message it answers; failures from
        // toJson or the constructor are thrown to the caller.
        return new CouponAcknowledgment(messagingData.toJson(), message);
    }
}
