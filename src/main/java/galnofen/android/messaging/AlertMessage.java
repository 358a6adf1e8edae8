/*
 * Gives alert messages their own type, built from the message JSON, its source and target
 * addresses, and an acknowledgment factory typed to AlertAcknowledgment.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * An alert message.
 */
public class AlertMessage extends Message<AlertAcknowledgment> {

    public AlertMessage(JSONObject data, SourceAddress source, TargetAddress target,
            AcknowledgmentFactory<AlertAcknowledgment> acknowledgmentFactory) {
        super(data, source, target, acknowledgmentFactory);
    }
}
