/*
 * Fits community activity messages into the generic BaseMessageHandler flow. The constructor
 * passes the base class the community activity receive and send callback classes, plus an
 * acknowledgment factory bound to the messaging store. The remaining overrides create
 * CommunityActivityMessage objects from messaging data and hand receive, query and send outcomes
 * to the matching typed callback methods.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.CommunityActivityAcknowledgment;
import galnofen.android.messaging.CommunityActivityMessage;
import galnofen.android.messaging.FindCommunityActivityMessagesCallback;
import galnofen.android.messaging.ReceiveCommunityActivityMessageCallback;
import galnofen.android.messaging.SendCommunityActivityMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class CommunityActivityMessageHandler extends
		BaseMessageHandler<CommunityActivityMessage, CommunityActivityAcknowledgment, ReceiveCommunityActivityMessageCallback, SendCommunityActivityMessageCallback, FindCommunityActivityMessagesCallback> {
	private static final Logger LOGGER = Logger
			.getLogger(CommunityActivityMessageHandler.class);

	public CommunityActivityMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter,
			CommunityActivityAcknowledgmentHandler acknowledgmentHandler) {
		// The acknowledgment factory is assembled here from the community activity acknowledgment
		// handler and the context's messaging store. Every message this handler creates shares it.
		super(
				messagingContext,
				callbackCenter,
				ReceiveCommunityActivityMessageCallback.class,
				SendCommunityActivityMessageCallback.class,
				new AcknowledgmentFactory<CommunityActivityAcknowledgment>(
						acknowledgmentHandler, messagingContext
								.getMessagingStore()));
	}

	@Override
	public String getType() {
		// Fixed type code for community activity messages; none of the other handlers shown
		// returns the same value.
		return "k";
	}

	@Override
	public void handleReceive(CommunityActivityMessage message,
			ReceiveCommunityActivityMessageCallback cb) throws Exception {
		// The incoming message goes directly to the typed receive callback with no filtering.
		cb.onReceiveCommunityActivityMessage(message);
	}

	@Override
	public CommunityActivityMessage createMessage(
			MessagingData messagingData, SourceAddress source,
			TargetAddress target) throws Exception {
		// The message is built from the full JSON of the data, without any field parsing, plus the
		// shared acknowledgment factory.
		return new CommunityActivityMessage(messagingData.toJson(), source,
				target, this.acknowledgmentFactory);
	}

	@Override
	public void handleQuery(ArrayList<CommunityActivityMessage> list,
			CallbackContext callbackContext, GalnofenException exception, FindCommunityActivityMessagesCallback callback)
			throws Exception {
		// Query results and any query error are forwarded as one call.
		callback.onFindCommunityActivityMessages(list, callbackContext, exception);
	}

	@Override
	public void handleSend(CommunityActivityMessage message, CommunityActivityMessage outboxMessage,
			CallbackContext callbackContext, GalnofenException ex, SendCommunityActivityMessageCallback callback) {
		// The callback gets the sent message and its outbox copy, plus any error.
		callback.onSendCommunityActivityMessage(message, outboxMessage, callbackContext, ex);
	}

}
