/*
 * Routes custom response messages through the generic BaseMessageHandler pipeline. The constructor
 * passes the base class the custom response receive and send callback classes and an
 * acknowledgment factory backed by the messaging store. The overrides then turn messaging data
 * into CustomResponseMessage objects and forward receive, query and send results to the typed
 * response callback methods.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.CustomResponseAcknowledgment;
import galnofen.android.messaging.CustomResponseMessage;
import galnofen.android.messaging.FindCustomResponseMessagesCallback;
import galnofen.android.messaging.ReceiveCustomResponseMessageCallback;
import galnofen.android.messaging.SendCustomResponseMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class CustomResponseMessageHandler
		extends
		BaseMessageHandler<CustomResponseMessage, CustomResponseAcknowledgment, ReceiveCustomResponseMessageCallback, SendCustomResponseMessageCallback, FindCustomResponseMessagesCallback> {
	private static final Logger LOGGER = Logger
			.getLogger(CustomResponseMessageHandler.class);

	public CustomResponseMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter,
			CustomResponseAcknowledgmentHandler acknowledgmentHandler) {
		// The acknowledgment factory here joins the custom response acknowledgment handler with
		// the context's messaging store. The base class keeps it for every response message built
		// by this handler.
		super(
				messagingContext,
				callbackCenter,
				ReceiveCustomResponseMessageCallback.class,
				SendCustomResponseMessageCallback.class,
				new AcknowledgmentFactory<CustomResponseAcknowledgment>(
						acknowledgmentHandler, messagingContext
								.getMessagingStore()));
	}

	@Override
	public String getType() {
		// Fixed type code for custom response messages, not shared with any other handler shown.
		return "rpu";
	}

	@Override
	public void handleReceive(CustomResponseMessage message,
			ReceiveCustomResponseMessageCallback cb) throws Exception {
		// An incoming response goes directly to the typed receive callback, with no filtering.
		cb.onReceiveCustomResponseMessage(message);
	}

	@Override
	public CustomResponseMessage createMessage(MessagingData messagingData,
			SourceAddress source, TargetAddress target) throws Exception {
		// The response is created from the whole data object as JSON, without field parsing, plus
		// the shared acknowledgment factory.
		return new CustomResponseMessage(messagingData.toJson(), source,
				target, this.acknowledgmentFactory);
	}

	@Override
	public void handleQuery(ArrayList<CustomResponseMessage> list,
			CallbackContext callbackContext, GalnofenException exception,
			FindCustomResponseMessagesCallback callback) throws Exception {
		// Query results and any query error are forwarded together, unchanged.
		callback.onFindCustomResponseMessages(list, callbackContext, exception);
	}

	@Override
	public void handleSend(CustomResponseMessage message,
			CustomResponseMessage outboxMessage,
			CallbackContext callbackContext, GalnofenException ex,
			SendCustomResponseMessageCallback callback) {
		// The sent response, its outbox copy and any error all go to the callback.
		callback.onSendCustomResponseMessage(message,
				outboxMessage, callbackContext, ex);
	}

}
