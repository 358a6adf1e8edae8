/*
 * Gives custom response messages their own type, built from the message JSON, its source and
 * target addresses, and an acknowledgment factory typed to CustomResponseAcknowledgment.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * A custom message that answers a custom request.
 */
public class CustomResponseMessage extends Message<CustomResponseAcknowledgment> {

    public CustomResponseMessage(JSONObject data, SourceAddress source, TargetAddress target,
            AcknowledgmentFactory<CustomResponseAcknowledgment> acknowledgmentFactory) {
        super(data, source, target, acknowledgmentFactory);
    }
}
