/*
 * Narrows ReceiveMessagingCallback to coupon messages, handed one received CouponMessage per call,
 * returning nothing.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * Receives the coupon messages.
 */
public interface ReceiveCouponMessageCallback extends ReceiveMessagingCallback {

    void onReceiveCouponMessage(CouponMessage message);
}
