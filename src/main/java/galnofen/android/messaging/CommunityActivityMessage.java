/*
 * Gives community activity messages their own type, built from the message JSON, its source and
 * target addresses, and an acknowledgment factory typed to CommunityActivityAcknowledgment.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * A message about an activity in a community.
 */
public class CommunityActivityMessage extends Message<CommunityActivityAcknowledgment> {

    public CommunityActivityMessage(JSONObject data, SourceAddress source, TargetAddress target,
            AcknowledgmentFactory<CommunityActivityAcknowledgment> acknowledgmentFactory) {
        super(data, source, target, acknowledgmentFactory);
    }
}
