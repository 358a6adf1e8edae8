/*
 * Places custom request messages into the generic BaseMessageHandler flow. Construction hands the
 * base class the custom request receive and send callback classes, along with an acknowledgment
 * factory bound to the messaging store. The overrides build CustomRequestMessage objects from
 * messaging data and deliver receive, query and send results to the typed request callback
 * methods.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.CustomRequestAcknowledgment;
import galnofen.android.messaging.CustomRequestMessage;
import galnofen.android.messaging.FindCustomRequestMessagesCallback;
import galnofen.android.messaging.ReceiveCustomRequestMessageCallback;
import galnofen.android.messaging.SendCustomRequestMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class CustomRequestMessageHandler
		extends
		BaseMessageHandler<CustomRequestMessage, CustomRequestAcknowledgment, ReceiveCustomRequestMessageCallback, SendCustomRequestMessageCallback, FindCustomRequestMessagesCallback> {
	private static final Logger LOGGER = Logger
			.getLogger(CustomRequestMessageHandler.class);

	public CustomRequestMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter,
			CustomRequestAcknowledgmentHandler acknowledgmentHandler) {
		// The acknowledgment factory is built from the custom request acknowledgment handler and
		// the context's messaging store. It is then shared by every request message this handler
		// creates.
		super(
				messagingContext,
				callbackCenter,
				ReceiveCustomRequestMessageCallback.class,
				SendCustomRequestMessageCallback.class,
				new AcknowledgmentFactory<CustomRequestAcknowledgment>(
						acknowledgmentHandler, messagingContext
								.getMessagingStore()));
	}

	@Override
	public String getType() {
		// Fixed type code for custom request messages; the other handlers shown each return a
		// different one.
		return "rqu";
	}

	@Override
	public void handleReceive(CustomRequestMessage message,
			ReceiveCustomRequestMessageCallback cb) throws Exception {
		// An incoming request is delivered straight to the typed receive callback.
		cb.onReceiveCustomRequestMessage(message);
	}

	@Override
	public CustomRequestMessage createMessage(MessagingData messagingData,
			SourceAddress source, TargetAddress target) throws Exception {
		// No body fields are parsed; the request wraps the full JSON of the data together with the
		// inherited acknowledgment factory.
		return new CustomRequestMessage(messagingData.toJson(), source, target,
				this.acknowledgmentFactory);
	}

	@Override
	public void handleQuery(ArrayList<CustomRequestMessage> list,
			CallbackContext callbackContext,	GalnofenException exception,
			FindCustomRequestMessagesCallback callback) throws Exception {
		// Found requests and any query error reach the find callback in a single call.
		callback.onFindCustomRequestMessages(list, callbackContext, exception);
	}

	@Override
	public void handleSend(CustomRequestMessage message,
			CustomRequestMessage outboxMessage,
			CallbackContext callbackContext, GalnofenException ex,
			SendCustomRequestMessageCallback callback) {
		// The callback receives the sent request, its outbox copy and any error.
		callback.onSendCustomRequestMessage(message, outboxMessage,
				callbackContext, ex);
	}

}
