/*
 * Turns coupon messages into CouponMessage objects and forwards send, receive and query results to
 * the coupon callbacks. Unlike the plainer handlers, creation parses the coupon campaign out of
 * the message JSON. It also resolves each listed product through the VirtualItemModule given at
 * construction, so a missing module makes creation return null.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.modules.VirtualItemModule;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.CouponAcknowledgment;
import galnofen.android.messaging.CouponMessage;
import galnofen.android.messaging.FindCouponMessagesCallback;
import galnofen.android.messaging.ReceiveCouponMessageCallback;
import galnofen.android.messaging.SendCouponMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;
import galnofen.android.virtualitem.VirtualItem;
import galnofen.android.virtualitem.VirtualItemAndQuantity;
import galnofen.android.virtualitem.VirtualItemBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponMessageHandler
		extends
		BaseMessageHandler<CouponMessage, CouponAcknowledgment, ReceiveCouponMessageCallback, SendCouponMessageCallback, FindCouponMessagesCallback> {
	private static final Logger LOGGER = Logger
			.getLogger(CouponMessageHandler.class);
	/**
	 * May be null; createMessage checks it before any parsing.
	 */
	private final VirtualItemModule virtualItemModule;

	public CouponMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter,
			CouponAcknowledgmentHandler acknowledgmentHandler,
			VirtualItemModule virtualItemModule) {
		super(messagingContext, callbackCenter,
				ReceiveCouponMessageCallback.class,
				SendCouponMessageCallback.class,
				new AcknowledgmentFactory<CouponAcknowledgment>(
						acknowledgmentHandler, messagingContext
								.getMessagingStore()));
		this.virtualItemModule = virtualItemModule;
	}

	@Override
	public String getType() {
		// Fixed type code for coupon messages, distinct from the codes the other handlers shown
		// return.
		return "q";
	}

	@Override
	public void handleSend(CouponMessage message,
			CouponMessage outboxMessage, CallbackContext callbackContext,
			GalnofenException ex, SendCouponMessageCallback callback) {
		// The sent coupon, its outbox copy and any send error pass straight through.
		callback.onSendCouponMessage(message, outboxMessage,
				callbackContext, ex);
	}

	@Override
	public void handleReceive(CouponMessage message,
			ReceiveCouponMessageCallback couponMessageCallback) throws Exception {
		couponMessageCallback.onReceiveCouponMessage(message);
	}

	@Override
	public CouponMessage createMessage(MessagingData messagingData,
			SourceAddress source, TargetAddress target) throws Exception {
		// Without the module no product can be resolved, so the message is dropped by returning
		// null after an error log.
		if (virtualItemModule == null) {
			LOGGER.e("Cannot handle CouponMessage, Product module not available.");
			return null;
		}
		JSONObject msgJson = messagingData.toJson();
		// The campaign sits at body.couponCampaign in the message JSON. Its virtualItems array may
		// be absent, which the loop below tolerates.
		JSONObject couponJson = JsonHelper
				.traverse(msgJson, "body", "couponCampaign").asJSONObject();
		JSONArray productsJa = JsonHelper.traverse(couponJson, "virtualItems")
				.asJSONArray();
		// code and name are required: org.json getString throws a JSONException when either is
		// missing, which fails creation.
		String code = couponJson.getString("code");
		String name = couponJson.getString("name");
		String description = couponJson.optString("desc", null);
		String image = couponJson.optString("image", null);
		// Missing start and end times default to 0 and Long.MAX_VALUE, so a coupon without bounds
		// covers every timestamp.
		long startTime = couponJson.optLong("st", 0L);
		long endTime = couponJson.optLong("et", Long.MAX_VALUE);

		ArrayList<VirtualItemAndQuantity> bundle = new ArrayList<VirtualItemAndQuantity>();
		// Entries that are not JSON objects, or whose product the module does not know, are
		// skipped. For example, items [{productId a, qty 2}, {productId b}] with b unknown give a
		// bundle holding only a with quantity 2.
		for (int i = 0; productsJa != null && i < productsJa.length(); i++) {
			JSONObject json = productsJa.optJSONObject(i);
			if (json != null) {
				String productId = json.optString("productId");
				VirtualItem virtualItem = virtualItemModule
						.getProduct(productId);
				if (virtualItem != null) {
					// A missing qty becomes 0 through optInt.
					bundle.add(new VirtualItemAndQuantity(virtualItem, json
							.optInt("qty")));
				} else {
					LOGGER.w("virtualItem with id=" + productId
							+ " not found in VirtualItemModule");
				}
			}
		}
		// The original JSON stays in the message alongside the parsed fields and the built bundle.
		return new CouponMessage(msgJson, source, target,
				this.acknowledgmentFactory, code, name, description, image,
				startTime, endTime, new VirtualItemBundle(bundle));
	}

	@Override
	public void handleQuery(ArrayList<CouponMessage> list,
			CallbackContext callbackContext,	GalnofenException exception,
			FindCouponMessagesCallback callback) throws Exception {
		callback.onFindCouponMessages(list, callbackContext, exception);
	}
}
