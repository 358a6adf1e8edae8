/*
 * Connects chat messages to the generic BaseMessageHandler pipeline. Construction gives the base
 * class the chat receive and send callback classes and an acknowledgment factory tied to the
 * messaging store. The overrides build ChatMessage objects from messaging data and forward
 * receive, query and send results to the chat-specific callback methods.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.ChatAcknowledgment;
import galnofen.android.messaging.ChatMessage;
import galnofen.android.messaging.FindChatMessagesCallback;
import galnofen.android.messaging.ReceiveChatMessageCallback;
import galnofen.android.messaging.SendChatMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class ChatMessageHandler
		extends
		BaseMessageHandler<ChatMessage, ChatAcknowledgment, ReceiveChatMessageCallback, SendChatMessageCallback, FindChatMessagesCallback> {
	private static final Logger LOGGER = Logger
			.getLogger(ChatMessageHandler.class);

	public ChatMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter,
			ChatAcknowledgmentHandler acknowledgmentHandler) {
		// The acknowledgment factory combines the chat acknowledgment handler with the context's
		// messaging store. The base class keeps it for later use in createMessage.
		super(messagingContext, callbackCenter,
				ReceiveChatMessageCallback.class, SendChatMessageCallback.class,
				new AcknowledgmentFactory<ChatAcknowledgment>(
						acknowledgmentHandler, messagingContext
								.getMessagingStore()));
	}

	@Override
	public String getType() {
		// Fixed type code for chat messages, distinct from the codes returned by the other
		// handlers shown.
		return "i";
	}

	@Override
	public void handleReceive(ChatMessage message,
			ReceiveChatMessageCallback cb) throws Exception {
		cb.onReceiveChatMessage(message);
	}

	@Override
	public ChatMessage createMessage(MessagingData messagingData,
			SourceAddress source, TargetAddress target) throws Exception {
		// No fields are parsed here; the message wraps the full JSON form of the data and the
		// inherited acknowledgment factory.
		return new ChatMessage(messagingData.toJson(), source, target,
				this.acknowledgmentFactory);
	}

	@Override
	public void handleQuery(ArrayList<ChatMessage> list,
			CallbackContext callbackContext,	GalnofenException exception,
			FindChatMessagesCallback callback) throws Exception {
		// The query result list and its error travel together to the chat find callback.
		callback.onFindChatMessages(list, callbackContext, exception);
	}

	@Override
	public void handleSend(ChatMessage message,
			ChatMessage outboxMessage, CallbackContext callbackContext,
			GalnofenException ex, SendChatMessageCallback callback) {
		// Sent message, outbox copy and error all reach the callback unchanged.
		callback.onSendChatMessage(message, outboxMessage,
				callbackContext, ex);
	}

}
