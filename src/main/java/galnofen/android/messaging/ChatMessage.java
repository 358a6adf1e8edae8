/*
 * Gives chat messages their own type, built from the message JSON, its source and target
 * addresses, and an acknowledgment factory typed to ChatAcknowledgment.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * A chat message.
 */
public class ChatMessage extends Message<ChatAcknowledgment> {

    public ChatMessage(JSONObject data, SourceAddress source, TargetAddress target,
            AcknowledgmentFactory<ChatAcknowledgment> acknowledgmentFactory) {
        super(data, source, target, acknowledgmentFactory);
    }
}
