/*
 * Maps address type "m" to MemberAddress, and builds the sending member's source address from the
 * event context.
 */
package galnofen.android.messaging.impl;

import galnofen.android.messaging.MemberAddress;
import galnofen.android.messaging.SourceAddress;

import org.json.JSONObject;

/**
 * Builds member addresses, type "m", among them the current member's, which sends the messages.
 */
public class MemberAddressFactory extends AddressFactory {

    public MemberAddressFactory() {
        super("m", MemberAddress.class);
    }

    @Override
    public MessageAddressData createAddress(JSONObject json) {
        return new MemberAddress(json);
    }

    @Override
    public SourceAddress createCurrentUserSourceAddress(MessagingEventContext messagingEventContext) {
        String memberId = messagingEventContext.getMemberId();
        // A null member id means no current member, so AcknowledgmentSendRequest gets a null
        // source; id "abc" gives {"ty": "m", "memberId": "abc"}.
        return memberId == null ? null : new MemberAddress(memberId);
    }
}
