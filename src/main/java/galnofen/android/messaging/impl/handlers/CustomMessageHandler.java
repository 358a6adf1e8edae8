/*
 * Plugs custom messages into the generic BaseMessageHandler pipeline. The constructor supplies the
 * base class with the custom receive and send callback classes and an acknowledgment factory
 * linked to the messaging store. The overrides then create CustomMessage objects from messaging
 * data and route receive, query and send results to the custom callback methods.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.CustomAcknowledgment;
import galnofen.android.messaging.CustomMessage;
import galnofen.android.messaging.FindCustomMessagesCallback;
import galnofen.android.messaging.ReceiveCustomMessageCallback;
import galnofen.android.messaging.SendCustomMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class CustomMessageHandler
		extends
		BaseMessageHandler<CustomMessage, CustomAcknowledgment, ReceiveCustomMessageCallback, SendCustomMessageCallback, FindCustomMessagesCallback> {
	private static final Logger LOGGER = Logger
			.getLogger(CustomMessageHandler.class);

	public CustomMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter,
			CustomAcknowledgmentHandler acknowledgmentHandler) {
		// The factory pairs the custom acknowledgment handler with the context's messaging store.
		// The base class holds it as acknowledgmentFactory for all messages built here.
		super(messagingContext, callbackCenter,
				ReceiveCustomMessageCallback.class,
				SendCustomMessageCallback.class,
				new AcknowledgmentFactory<CustomAcknowledgment>(
						acknowledgmentHandler, messagingContext
								.getMessagingStore()));
	}

	@Override
	public String getType() {
		// Fixed type code for custom messages, different from those of the other handlers shown.
		return "u";
	}

	@Override
	public void handleReceive(CustomMessage message,
			ReceiveCustomMessageCallback cb) throws Exception {
		cb.onReceiveCustomMessage(message);
	}

	@Override
	public CustomMessage createMessage(MessagingData messagingData,
			SourceAddress source, TargetAddress target) throws Exception {
		// The entire data object is carried as JSON, and the shared acknowledgment factory travels
		// with the message.
		return new CustomMessage(messagingData.toJson(), source, target,
				this.acknowledgmentFactory);
	}

	@Override
	public void handleQuery(ArrayList<CustomMessage> list,
			CallbackContext callbackContext,	GalnofenException exception,
			FindCustomMessagesCallback callback) throws Exception {
		// The list of found messages and any query error are passed on together, as received.
		callback.onFindCustomMessages(list, callbackContext, exception);
	}

	@Override
	public void handleSend(CustomMessage message,
			CustomMessage outboxMessage, CallbackContext callbackContext,
			GalnofenException ex,
			SendCustomMessageCallback untypedMessageCallback) {
		// The sent message, its outbox copy and any error reach the callback unchanged.
		untypedMessageCallback.onSendCustomMessage(message,
				outboxMessage, callbackContext, ex);
	}

}
