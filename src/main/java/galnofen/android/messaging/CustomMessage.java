/*
 * Gives custom messages their own type, built from the message JSON, its source and target
 * addresses, and an acknowledgment factory typed to CustomAcknowledgment.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * A message whose body the app defines.
 */
public class CustomMessage extends Message<CustomAcknowledgment> {

    public CustomMessage(JSONObject data, SourceAddress source, TargetAddress target,
            AcknowledgmentFactory<CustomAcknowledgment> acknowledgmentFactory) {
        super(data, source, target, acknowledgmentFactory);
    }
}
