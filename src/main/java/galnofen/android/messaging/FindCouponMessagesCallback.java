package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Receives the coupon messages that a query found, or the error of the query.
 */
public interface FindCouponMessagesCallback extends Callback {

    void onFindCouponMessages(ArrayList<CouponMessage> messages, CallbackContext callbackContext,
            GalnofenException exception);
}
