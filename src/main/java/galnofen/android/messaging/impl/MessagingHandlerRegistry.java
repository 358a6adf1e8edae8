/*
 * Keeps the message handlers and the acknowledgment handlers in two separate maps, each keyed by
 * the type code the handler reports, so either kind can be looked up by that code. Lookups hand
 * back the handler cast to whatever type arguments the caller asks for.
 */
package galnofen.android.messaging.impl;

import java.util.LinkedHashMap;

import galnofen.android.Callback;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.impl.handlers.AcknowledgmentHandler;

/**
 * The message and acknowledgment handlers, one of each per message type code.
 */
public class MessagingHandlerRegistry {

    /**
     * LinkedHashMap, so iteration over the handlers follows the order in which each type code was
     * first registered.
     */
    private final LinkedHashMap<String, MessageHandler<?, ?, ?, ?>> messageHandlers = new LinkedHashMap<String, MessageHandler<?, ?, ?, ?>>();
    private final LinkedHashMap<String, AcknowledgmentHandler<?, ?, ?, ?>> acknowledgmentHandlers = new LinkedHashMap<String, AcknowledgmentHandler<?, ?, ?, ?>>();

    public void register(MessageHandler<?, ?, ?, ?> handler) {
        // A second handler with the same type code replaces the first and keeps its place in the
        // order.
        messageHandlers.put(handler.getType(), handler);
    }

    public void register(AcknowledgmentHandler<?, ?, ?, ?> handler) {
        acknowledgmentHandlers.put(handler.getType(), handler);
    }

    public Iterable<MessageHandler<?, ?, ?, ?>> getMessageHandlers() {
        return messageHandlers.values();
    }

    public Iterable<AcknowledgmentHandler<?, ?, ?, ?>> getAcknowledgmentHandlers() {
        return acknowledgmentHandlers.values();
    }

    /**
     * Null for an unknown type.
     */
    @SuppressWarnings("unchecked")
    public <M extends Message, RC extends ReceiveMessagingCallback, SC extends SendMessagingCallback, FC extends Callback> MessageHandler<M, RC, SC, FC> getMessageHandler(
            String type) {
        // The cast is not checked, so the caller's type arguments must match those of the
        // registered handler.
        return (MessageHandler<M, RC, SC, FC>) messageHandlers.get(type);
    }

    /**
     * Null for an unknown type.
     */
    @SuppressWarnings("unchecked")
    public <A extends Acknowledgment, M extends Message, RC extends ReceiveMessagingCallback, SC extends SendMessagingCallback> AcknowledgmentHandler<A, M, RC, SC> getAcknowledgmentHandler(
            String type) {
        return (AcknowledgmentHandler<A, M, RC, SC>) acknowledgmentHandlers.get(type);
    }
}
