/*
 * Types a Message to status messages, so its acknowledgment factory yields StatusAcknowledgment
 * objects.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * A status message.
 */
public class StatusMessage extends Message<StatusAcknowledgment> {

    /**
     * Passes all four arguments to Message unchanged and adds no state of its own.
     */
    public StatusMessage(JSONObject data, SourceAddress source, TargetAddress target,
            AcknowledgmentFactory<StatusAcknowledgment> acknowledgmentFactory) {
        super(data, source, target, acknowledgmentFactory);
    }
}
