/*
 * Gives custom request messages their own type, built from the message JSON, its source and target
 * addresses, and an acknowledgment factory typed to CustomRequestAcknowledgment.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * A custom message that asks for a custom response.
 */
public class CustomRequestMessage extends Message<CustomRequestAcknowledgment> {

    public CustomRequestMessage(JSONObject data, SourceAddress source, TargetAddress target,
            AcknowledgmentFactory<CustomRequestAcknowledgment> acknowledgmentFactory) {
        super(data, source, target, acknowledgmentFactory);
    }
}
