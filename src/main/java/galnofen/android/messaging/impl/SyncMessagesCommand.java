/*
 * Asks the server for new messaging data of one user and passes the reply to the MessageManager,
 * whose store also supplies the sync token sent with each request. The user is fixed when the
 * command is built, so a later change of member does not alter it. Failures are only logged; the
 * callback is never called.
 */
package galnofen.android.messaging.impl;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.Command;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.ModuleNotFoundException;
import galnofen.android.impl.util.Logger;
import galnofen.android.membership.Member;
import galnofen.android.membership.Members;

import org.json.JSONObject;

/**
 * "ekhoSyncMessages": fetches the messages and acknowledgments of the current member that came
 * after the stored sync token, and hands them to the MessageManager.
 */
public class SyncMessagesCommand extends Command<SyncMessagesCommand, Callback, JSONObject> {

    private static final Logger LOGGER = new Logger(SyncMessagesCommand.class, "MESSAGES");

    private final String userIdType;
    private final String userId;

    public SyncMessagesCommand(GalnofenInternal galnofen, String userIdType) {
        super(galnofen, Callback.class);
        this.userIdType = userIdType;
        Member current = Members.getCurrent();
        // The user id is null both when no member is current and when the type is not the member
        // type, so in either case execute does nothing.
        this.userId = MessageManager.SYNC_MESSAGES_USERTYPE_MEMBER.equals(userIdType) && current != null
                ? current.getMemberId() : null;
    }

    /**
     * Without a current member nothing is synced.
     */
    @Override
    public void execute() {
        if (userId == null) {
            LOGGER.i("No current member, messages not synced.");
            return;
        }
        super.execute();
    }

    @Override
    protected String getApi() {
        return "ekhoSyncMessages";
    }

    @Override
    protected JSONObject getParams() throws Exception {
        JSONObject params = new JSONObject();
        params.put("userIdType", userIdType);
        params.put("userId", userId);
        // Before the first sync the token is null, and JSONObject.put with a null value leaves the
        // key out of the request.
        params.put("syncToken", getMessageManager().getMessagingContext().getMessagingStore()
                .getSyncToken(userIdType, userId));
        return params;
    }

    @Override
    protected JSONObject getResult(JSONObject result) {
        return result;
    }

    @Override
    protected void onResult(Callback callback, JSONObject result, CallbackContext callbackContext,
            GalnofenException exception) {
        if (exception != null) {
            LOGGER.w("Messages not synced.", exception);
            return;
        }
        try {
            // A reply missing either array throws here and is logged, and nothing is handed on;
            // the returned token is optional and reaches the manager as null when absent.
            getMessageManager().handleSyncMessages(result.getJSONArray("messages"),
                    result.getJSONArray("acknowledgments"), userIdType, userId,
                    result.optJSONObject("syncToken"));
        } catch (Exception e) {
            LOGGER.w("Messages not synced.", e);
        }
    }

    private MessageManager getMessageManager() throws ModuleNotFoundException {
        return galnofen.getModule(MessageManager.class);
    }
}
