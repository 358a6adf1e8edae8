package galnofen.android.messaging.impl;

import java.util.Map;

import org.json.JSONObject;

/**
 * Who this device is when a message is handled, read from the modvars ("installId" and, when a
 * member is current, "memberId"): it tells whether messaging data comes from or goes to it.
 */
public class MessagingEventContext {

    private final String installId;
    private final String memberId;

    public MessagingEventContext(Map<String, String> modvars) {
        this.installId = modvars.get("installId");
        this.memberId = modvars.get("memberId");
    }

    /**
     * The current member's id; null when there is none.
     */
    public String getMemberId() {
        return memberId;
    }

    /**
     * The source names the current member or this install.
     */
    public boolean isOutGoing(MessagingData messagingData) {
        return namesThisDevice(messagingData.toJson().optJSONObject("src"));
    }

    /**
     * The target names this install or the current member.
     */
    public boolean isForInstall(MessagingData messagingData) {
        return namesThisDevice(messagingData.toJson().optJSONObject("tgt"));
    }

    public boolean isTargetedDevice(MessagingData messagingData) {
        return isOutGoing(messagingData) || isForInstall(messagingData);
    }

    private boolean namesThisDevice(JSONObject address) {
        if (address == null) {
            return false;
        }
        String type = address.optString("ty");
        return type.equals("m") && address.optString("memberId").equals(memberId)
                || type.equals("i") && address.optString("installId").equals(installId);
    }
}
