/*
 * Adapts alert messages to the generic pipeline in BaseMessageHandler. The base class receives the
 * receive and send callback classes plus an acknowledgment factory bound to the messaging store.
 * Each override then either builds an AlertMessage from messaging data or forwards a result to the
 * matching typed callback method.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.AlertAcknowledgment;
import galnofen.android.messaging.AlertMessage;
import galnofen.android.messaging.FindAlertMessagesCallback;
import galnofen.android.messaging.ReceiveAlertMessageCallback;
import galnofen.android.messaging.SendAlertMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class AlertMessageHandler
		extends
		BaseMessageHandler<AlertMessage, AlertAcknowledgment, ReceiveAlertMessageCallback, SendAlertMessageCallback, FindAlertMessagesCallback> {
	private static final Logger LOGGER = Logger
			.getLogger(AlertMessageHandler.class);

	public AlertMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter,
			AlertAcknowledgmentHandler acknowledgmentHandler) {
		// The factory is built here from the alert acknowledgment handler and the context's
		// messaging store. The base class then exposes it as acknowledgmentFactory for every
		// message this handler creates.
		super(messagingContext, callbackCenter,
				ReceiveAlertMessageCallback.class,
				SendAlertMessageCallback.class,
				new AcknowledgmentFactory<AlertAcknowledgment>(
						acknowledgmentHandler, messagingContext
								.getMessagingStore()));
	}

	@Override
	public String getType() {
		// Fixed type code for alert messages; each handler shown here returns a different code.
		return "t";
	}

	@Override
	public void handleReceive(AlertMessage message,
			ReceiveAlertMessageCallback cb) throws Exception {
		cb.onReceiveAlertMessage(message);
	}

	@Override
	public AlertMessage createMessage(MessagingData messagingData,
			SourceAddress source, TargetAddress target) throws Exception {
		// The whole data object is passed on as JSON with no field extraction, together with the
		// shared acknowledgment factory.
		return new AlertMessage(messagingData.toJson(), source, target,
				this.acknowledgmentFactory);
	}

	@Override
	public void handleQuery(ArrayList<AlertMessage> list,
			CallbackContext callbackContext,	GalnofenException exception,
			FindAlertMessagesCallback callback) throws Exception {
		// Found messages and any query error are forwarded together, unchanged.
		callback.onFindAlertMessages(list, callbackContext, exception);
	}

	@Override
	public void handleSend(AlertMessage message,
			AlertMessage outboxMessage, CallbackContext callbackContext,
			GalnofenException ex, SendAlertMessageCallback callback) {
		// Both the sent message and its outbox copy reach the callback along with any error.
		callback.onSendAlertMessage(message, outboxMessage,
				callbackContext, ex);
	}

}
