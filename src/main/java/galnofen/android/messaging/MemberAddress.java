package galnofen.android.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

import galnofen.android.messaging.impl.MessageAddressData;

import org.json.JSONObject;

/**
 * A member as a message's source or target: {"ty": "m", "memberId"}.
 */
public class MemberAddress extends MessageAddressData {

    /**
     * The address of a member that an app sends to.
     */
    public MemberAddress(String memberId) {
        super(json(memberId));
    }

    public MemberAddress(JSONObject json) {
        super(json);
    }

    private static JSONObject json(String memberId) {
        Map<String, String> address = new LinkedHashMap<String, String>();
        address.put("ty", "m");
        address.put("memberId", memberId);
        return new JSONObject(address);
    }
}
