package galnofen.android.messaging.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import galnofen.android.GalnofenException;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.MessageInvalidException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps messaging data in the Store: each record under its "id", or its "oid" while it is only in
 * the outbox; which of its callbacks (send or receive) are done; the errors of failed sends, by
 * outbox id; and the sync token of each user.
 */
public class MessagingStore {

    private static final Logger LOGGER = new Logger(MessagingStore.class, "MESSAGES");
    private static final String DATA = "messaging.data.";
    private static final String CALLBACK_DONE = "messaging.callbackDone.";
    private static final String OUTBOX_EXCEPTION = "messaging.outboxException.";
    private static final String SYNC_TOKEN = "messaging.syncToken.";

    private final Store store;
    private final SerializerManager serializerManager;

    public MessagingStore(Store store, SerializerManager serializerManager) {
        this.store = store;
        this.serializerManager = serializerManager;
    }

    public void storeMessageData(MessagingData messagingData) {
        store.put(DATA + keyOf(messagingData), messagingData.toJson().toString());
    }

    /**
     * Finds a record by its message id or by its outbox id; null when there is none.
     */
    public MessagingData getMessageData(String id) throws JSONException, MessageInvalidException {
        String json = store.get(DATA + id);
        return json == null ? null : new MessagingData(new JSONObject(json));
    }

    public void deleteMessageData(String id) {
        store.remove(DATA + id);
    }

    public void deleteExpiredMessages() {
        for (MessagingData messagingData : getAllMessageData()) {
            if (messagingData.isExpired()) {
                deleteMessageData(keyOf(messagingData));
            }
        }
    }

    /**
     * The stored messages, acknowledgments left out, of the query's type ("unknown": of every
     * type) that come from or go to this device in the query's event context, oldest first.
     */
    public ArrayList<MessagingData> getMessageData(MessageQuery query) {
        ArrayList<MessagingData> found = new ArrayList<MessagingData>();
        for (MessagingData messagingData : getAllMessageData()) {
            if (!messagingData.isAcknowledgment() && (query.getMessageType().equals("unknown")
                    || query.getMessageType().equals(messagingData.getType()))
                    && query.getMessageEventContext().isTargetedDevice(messagingData)) {
                found.add(messagingData);
            }
        }
        return found;
    }

    /**
     * No other stored message is between the same two addresses, in either direction.
     */
    public boolean isNewConversation(MessagingData messagingData) {
        String conversation = conversationOf(messagingData);
        for (MessagingData other : getAllMessageData()) {
            if (!other.isAcknowledgment() && !keyOf(other).equals(keyOf(messagingData))
                    && conversationOf(other).equals(conversation)) {
                return false;
            }
        }
        return true;
    }

    public void markCallback(MessagingData messagingData, MessagingEventContext messagingEventContext,
            boolean isSend) {
        store.put(callbackDoneKey(messagingData, isSend), "done");
    }

    /**
     * Whether the callback of the data's direction here (send when it is outgoing) is done.
     */
    public boolean isCallbackMarkedDone(MessagingData messagingData, MessagingEventContext messagingEventContext) {
        return store.get(callbackDoneKey(messagingData, messagingEventContext.isOutGoing(messagingData))) != null;
    }

    public void storeOutboxException(String outboxId, GalnofenException exception) {
        try {
            store.put(OUTBOX_EXCEPTION + outboxId, serializerManager.serializeException(exception));
        } catch (JSONException e) {
            LOGGER.w("Send error of " + outboxId + " not stored.", e);
        }
    }

    /**
     * Null when no error is stored for that outbox id.
     */
    public GalnofenException getOutboxException(String outboxId) throws JSONException {
        String serialized = store.get(OUTBOX_EXCEPTION + outboxId);
        return serialized == null ? null : serializerManager.deserializeException(serialized);
    }

    public void deleteOutboxException(String outboxId) {
        store.remove(OUTBOX_EXCEPTION + outboxId);
    }

    public void updateSyncToken(String userIdType, String userId, JSONObject syncToken) {
        store.put(SYNC_TOKEN + userIdType + "." + userId, syncToken.toString());
    }

    /**
     * Null before the first sync of that user.
     */
    public JSONObject getSyncToken(String userIdType, String userId) throws JSONException {
        String syncToken = store.get(SYNC_TOKEN + userIdType + "." + userId);
        return syncToken == null ? null : new JSONObject(syncToken);
    }

    /**
     * The records of that type whose callback here is not done, oldest first, handed to the
     * listener a page of at most chunk records at each next().
     */
    public MessagingDataListenableIterator findRequiredCallbackMessages(String type,
            MessagingEventContext messagingEventContext, int chunk,
            CompleteListener<ArrayList<MessagingData>, MessagingDataListenableIterator> listener) {
        ArrayList<MessagingData> required = new ArrayList<MessagingData>();
        for (MessagingData messagingData : getAllMessageData()) {
            if (type.equals(messagingData.getType())
                    && !isCallbackMarkedDone(messagingData, messagingEventContext)) {
                required.add(messagingData);
            }
        }
        return new MessagingDataListenableIterator(required, messagingEventContext, chunk, listener);
    }

    /**
     * Every readable record, oldest first.
     */
    private ArrayList<MessagingData> getAllMessageData() {
        ArrayList<MessagingData> all = new ArrayList<MessagingData>();
        for (String json : store.getAll(DATA).values()) {
            try {
                all.add(new MessagingData(new JSONObject(json)));
            } catch (Exception e) {
                LOGGER.w("Unreadable messaging data skipped.", e);
            }
        }
        Collections.sort(all, new Comparator<MessagingData>() {
            @Override
            public int compare(MessagingData a, MessagingData b) {
                return Long.compare(a.getCreationTs(), b.getCreationTs());
            }
        });
        return all;
    }

    private static String keyOf(MessagingData messagingData) {
        return messagingData.isInOutbox() ? messagingData.getOutboxId() : messagingData.getMessageId();
    }

    private String callbackDoneKey(MessagingData messagingData, boolean isSend) {
        return CALLBACK_DONE + (isSend ? "send." : "receive.") + keyOf(messagingData);
    }

    /**
     * The two parties of a message, in a fixed order.
     */
    private static String conversationOf(MessagingData messagingData) {
        String src = partyOf(messagingData.toJson().optJSONObject("src"));
        String tgt = partyOf(messagingData.toJson().optJSONObject("tgt"));
        return src.compareTo(tgt) < 0 ? src + "|" + tgt : tgt + "|" + src;
    }

    /**
     * "ty:id" of an address, whatever else its JSON holds.
     */
    private static String partyOf(JSONObject address) {
        if (address == null) {
            return "";
        }
        return address.optString("ty") + ":" + address.optString("systemId") + address.optString("installId")
                + address.optString("memberId");
    }

    /**
     * Hands the records found, a page at a time, to the listener; a record whose callback was
     * done in the meantime is left out of its page.
     */
    public class MessagingDataListenableIterator {

        private final ArrayList<MessagingData> records;
        private final MessagingEventContext messagingEventContext;
        private final int chunk;
        private final CompleteListener<ArrayList<MessagingData>, MessagingDataListenableIterator> listener;
        private int position;

        MessagingDataListenableIterator(ArrayList<MessagingData> records,
                MessagingEventContext messagingEventContext, int chunk,
                CompleteListener<ArrayList<MessagingData>, MessagingDataListenableIterator> listener) {
            this.records = records;
            this.messagingEventContext = messagingEventContext;
            this.chunk = chunk;
            this.listener = listener;
        }

        public synchronized boolean hasNext() {
            return position < records.size();
        }

        public void next() {
            ArrayList<MessagingData> page = new ArrayList<MessagingData>();
            synchronized (this) {
                int end = Math.min(position + chunk, records.size());
                for (MessagingData messagingData : records.subList(position, end)) {
                    if (!isCallbackMarkedDone(messagingData, messagingEventContext)) {
                        page.add(messagingData);
                    }
                }
                position = end;
            }
            listener.onComplete(page, this);
        }
    }
}
