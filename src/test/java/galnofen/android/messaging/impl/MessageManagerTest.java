/*
 * Exercises MessageManager through its callback center and messaging store. route() handles
 * incoming messages and acknowledgments, sendMessage and sendAcknowledgement handle outgoing ones,
 * and query() reads stored messages. The tests also cover sync tokens via syncMessages and
 * handleSyncMessages, and the replay of stored items when a callback registers late. Receive
 * callbacks append to one shared synchronized list, while send callbacks push outcome arrays into
 * a blocking queue. Tests either wait on the list size or take outcomes in order with next. setUp
 * fetches the manager and its store before each test, and most tests must call setMember first,
 * since sending and member targeting depend on a current member.
 */
package galnofen.android.messaging.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.SdkTestCase;
import galnofen.android.impl.DeviceIdentifiers;
import galnofen.android.membership.Member;
import galnofen.android.membership.Members;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.AlertMessage;
import galnofen.android.messaging.ChatMessage;
import galnofen.android.messaging.FindAlertMessagesCallback;
import galnofen.android.messaging.FindChatMessagesCallback;
import galnofen.android.messaging.FindMessagesCallback;
import galnofen.android.messaging.InstallAddress;
import galnofen.android.messaging.MemberAddress;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.MessageSendException;
import galnofen.android.messaging.ReceiveAcknowledgmentCallback;
import galnofen.android.messaging.ReceiveChatMessageCallback;
import galnofen.android.messaging.SendAcknowledgmentCallback;
import galnofen.android.messaging.SendChatMessageCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class MessageManagerTest extends SdkTestCase {

    private MessageManager manager;
    private MessagingStore store;
    /**
     * Messages and acknowledgments in arrival order. The list is synchronized because callback
     * threads and the test thread both touch it; iteration must also lock it, as receivedIds does.
     */
    private final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * One (server message, outbox message, context, exception) array per send outcome, taken in
     * order with next.
     */
    private final BlockingQueue<Object[]> outcomes = new LinkedBlockingQueue<Object[]>();
    private final ReceiveChatMessageCallback receiveCallback = new ReceiveChatMessageCallback() {
        @Override
        public void onReceiveChatMessage(ChatMessage message) {
            received.add(message);
        }
    };
    private final ReceiveAcknowledgmentCallback receiveAckCallback = new ReceiveAcknowledgmentCallback() {
        @Override
        public void onReceiveAcknowledgment(Acknowledgment acknowledgment) {
            received.add(acknowledgment);
        }
    };
    private final SendChatMessageCallback sendCallback = new SendChatMessageCallback() {
        @Override
        public void onSendChatMessage(ChatMessage message, ChatMessage outboxMessage, CallbackContext callbackContext,
                GalnofenException exception) {
            outcomes.add(new Object[] { message, outboxMessage, callbackContext, exception });
        }
    };

    @Before
    public void setUp() throws Exception {
        manager = galnofen.getModule(MessageManager.class);
        store = manager.getMessagingContext().getMessagingStore();
    }

    /**
     * Makes member1 current. Without it sendMessage fails and query reports a MessageException, as
     * the tests below show.
     */
    private static void setMember() throws Exception {
        Members.setCurrent(new Member(new JSONObject().put("memberId", "member1")));
    }

    /**
     * A chat message from member2 with history on; no "tgt", so it is for this install.
     */
    private static JSONObject chat(String id, long ts) throws Exception {
        // ts orders messages: queries, replay and sync delivery are all expected to give smaller
        // ts first, whatever the routing order.
        return new JSONObject().put("id", id).put("ty", "i").put("ts", ts).put("hist", new JSONObject())
                .put("src", new JSONObject().put("ty", "m").put("memberId", "member2"));
    }

    private static JSONObject member(String memberId) throws Exception {
        return new JSONObject().put("ty", "m").put("memberId", memberId);
    }

    /**
     * Sends a plain chat to member2 with a fresh CallbackContext. It returns what sendMessage
     * returns, which is the outbox copy carrying an "oid" when a member is set.
     */
    private ChatMessage send() throws Exception {
        return manager.sendMessage(new MessagingDataBuilder("i", new JSONObject().put("text", "hi")),
                new CallbackContext(), null, new MemberAddress("member2"));
    }

    private List<String> receivedIds() {
        List<String> ids = new ArrayList<String>();
        // Iterating a synchronizedList needs the list's own lock; without it a callback adding at
        // the same time could raise ConcurrentModificationException.
        synchronized (received) {
            for (Object each : received) {
                // Messages are identified by message id and acknowledgments by acknowledgment id,
                // so one list of ids covers both kinds.
                ids.add(each instanceof Message ? ((Message) each).getMessageId()
                        : ((Acknowledgment) each).getAcknowledgmentId());
            }
        }
        return ids;
    }

    private void awaitReceived(int count) throws Exception {
        // Waits for at least count items, then demands exactly count, so any extra delivery that
        // has already arrived fails the test.
        waitUntil(() -> received.size() >= count);
        assertEquals(count, received.size());
    }

    @Test
    public void receivesDataForThisInstallOrMemberOnceAndDropsTheRest() throws Exception {
        callbackCenter().addCallback(receiveCallback);
        setMember();
        // A source with an appId must come back as a MemberAddress whose app carries that id.
        JSONObject fromApp = chat("m1", 1);
        fromApp.getJSONObject("src").put("appId", "app1");
        manager.route(fromApp);
        awaitReceived(1);
        ChatMessage message = (ChatMessage) received.get(0);
        assertEquals("app1", ((MemberAddress) message.getSource()).getApp().getAppId());
        // m1 has no tgt, so its target must be this install, whose id is read through
        // DeviceIdentifiers over the same service store.
        String installId = new DeviceIdentifiers(galnofen.getGalnofenServices().getStore()).getInstallId().getId();
        assertEquals(installId, ((InstallAddress) message.getTarget()).toJson().getString("installId"));
        // A delivered message that has hist is also kept in the messaging store under its id.
        assertNotNull(store.getMessageData("m1"));

        // The same id routed twice must reach the callback only once.
        manager.route(chat("m2", 2).put("tgt", member("member1")));
        manager.route(chat("m2", 2).put("tgt", member("member1")));
        // m3 targets another member, so it is stored (asserted below) but not delivered.
        manager.route(chat("m3", 3).put("tgt", member("member3")));
        // m4 with expts 1 and m5 with no ty must be neither delivered nor stored. m6, lacking
        // hist, is delivered but not stored.
        manager.route(chat("m4", 4).put("expts", 1));
        JSONObject untyped = chat("m5", 5);
        untyped.remove("ty");
        manager.route(untyped);
        JSONObject noHistory = chat("m6", 6);
        noHistory.remove("hist");
        manager.route(noHistory);
        // Exactly the first m2 and the two accepted messages arrive, in routing order.
        assertEquals(Arrays.asList("m1", "m2", "m6"), receivedIds());
        assertNotNull(store.getMessageData("m3"));
        assertNull(store.getMessageData("m4"));
        assertNull(store.getMessageData("m5"));
        assertNull(store.getMessageData("m6"));
    }

    @Test
    public void sendsToAMemberAndHandsTheOutcomeToTheSendCallback() throws Exception {
        callbackCenter().addCallback(sendCallback);
        CallbackContext context = new CallbackContext();
        MessagingDataBuilder builder = new MessagingDataBuilder("i", new JSONObject().put("text", "hi"));
        // With no current member the send fails. sendMessage returns null, and the callback gets
        // no message, the same context and a MessageSendException. No ekhoSendMessage request is
        // made.
        assertNull(manager.sendMessage(builder, context, null, new MemberAddress("member2")));
        Object[] outcome = next(outcomes);
        assertNull(outcome[0]);
        assertSame(context, outcome[2]);
        assertTrue(outcome[3] instanceof MessageSendException);
        assertTrue(backend.received("ekhoSendMessage").isEmpty());

        setMember();
        builder = new MessagingDataBuilder("i", new JSONObject().put("text", "hi"));
        // The returned outbox copy is identified by its data "oid"; the server copy arrives only
        // in the callback.
        String outboxId = manager.sendMessage(builder, context, null, new MemberAddress("member2")).getData()
                .getString("oid");
        outcome = next(outcomes);
        // outcome[0] is the server copy, whose id "s1" is the first id the backend assigned in
        // this test. outcome[1] is the outbox copy, with the same oid and no message id.
        assertEquals("s1", ((ChatMessage) outcome[0]).getMessageId());
        ChatMessage outboxCopy = (ChatMessage) outcome[1];
        assertEquals(outboxId, outboxCopy.getData().getString("oid"));
        assertNull(outboxCopy.getMessageId());
        assertSame(context, outcome[2]);
        assertNull(outcome[3]);
        // The request carries the target address exactly as given, the current member as source,
        // and createInboxes true on this first send.
        JSONObject params = backend.received("ekhoSendMessage").get(0);
        assertEquals(member("member2").toString(), params.getJSONObject("message").getJSONObject("tgt").toString());
        assertEquals(member("member1").toString(), params.getJSONObject("message").getJSONObject("src").toString());
        assertTrue(params.getBoolean("createInboxes"));
        // After a successful send, the outbox entry under its oid is gone from the store and the
        // message is kept under the server id.
        assertNull(store.getMessageData(outboxId));
        assertNotNull(store.getMessageData("s1"));

        send();
        next(outcomes);
        // The second send's params have no createInboxes key at all, not merely false.
        assertFalse(backend.received("ekhoSendMessage").get(1).has("createInboxes"));
    }

    @Test
    public void aFailedSendReachesTheCallbackOrIsKeptForItsReplay() throws Exception {
        setMember();
        callbackCenter().addCallback(sendCallback);
        // With the backend stopped, the send fails. A registered send callback gets a null server
        // message, the outbox copy with the matching oid, and an exception.
        backend.stop();
        ChatMessage outbox = send();
        Object[] outcome = next(outcomes);
        assertNull(outcome[0]);
        assertEquals(outbox.getData().getString("oid"), ((ChatMessage) outcome[1]).getData().getString("oid"));
        assertNotNull(outcome[3]);

        // With no send callback registered, the failure is kept in the store under the outbox id
        // instead; waitUntil polls until it is there.
        callbackCenter().removeCallback(sendCallback);
        String outboxId = send().getData().getString("oid");
        waitUntil(() -> store.getOutboxException(outboxId) != null);
        // Registering a send callback replays the stored failure to it with the outbox copy.
        callbackCenter().addCallback(sendCallback);
        outcome = next(outcomes);
        assertEquals(outboxId, ((ChatMessage) outcome[1]).getData().getString("oid"));
        assertNotNull(outcome[3]);
        // The stored exception is deleted just after the callback hears it.
        waitUntil(() -> store.getOutboxException(outboxId) == null);
        assertNull(store.getOutboxException(outboxId));
        // Only that one replay was queued, so the stored failure reached the callback once.
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void acknowledgesAReceivedMessageAndReceivesAcknowledgments() throws Exception {
        final BlockingQueue<Object[]> sent = new LinkedBlockingQueue<Object[]>();
        SendAcknowledgmentCallback sendAck = new SendAcknowledgmentCallback() {
            @Override
            public void onSendAcknowledgment(Acknowledgment acknowledgment, Acknowledgment outboxAcknowledgment,
                    CallbackContext callbackContext, GalnofenException exception) {
                sent.add(new Object[] { acknowledgment, outboxAcknowledgment, callbackContext, exception });
            }
        };
        callbackCenter().addCallback(sendAck);
        callbackCenter().addCallback(receiveAckCallback);
        callbackCenter().addCallback(receiveCallback);
        setMember();
        manager.route(chat("m1", 1));
        // The list is read without waiting, so route must call the receive callback before
        // returning; the same holds for later direct reads in this class.
        ChatMessage message = (ChatMessage) received.get(0);
        CallbackContext context = new CallbackContext();
        // Acknowledging m1 returns the outbox acknowledgment. The send callback then gets the
        // server copy, whose message is the same m1 object (assertSame), plus the outbox copy with
        // the same oid.
        Acknowledgment outboxAck = manager.sendAcknowledgement(
                new MessagingDataBuilder("i", new JSONObject().put("read", true)), message, context, null);
        Object[] outcome = next(sent);
        Acknowledgment ack = (Acknowledgment) outcome[0];
        assertEquals("s1", ack.getAcknowledgmentId());
        assertSame(message, ack.getMessage());
        assertEquals(outboxAck.getData().getString("oid"), ((Acknowledgment) outcome[1]).getData().getString("oid"));
        assertSame(context, outcome[2]);
        assertNull(outcome[3]);
        // The request refs m1, targets m1's sender member2, and carries m1 itself under "message".
        JSONObject params = backend.received("ekhoSendAcknowledgment").get(0);
        assertEquals("m1", params.getJSONObject("acknowledgment").getString("ref"));
        assertEquals("member2", params.getJSONObject("acknowledgment").getJSONObject("tgt").getString("memberId"));
        assertEquals("m1", params.getJSONObject("message").getString("id"));

        // m2 is stored but, for another member, never assembled: its acknowledgment rebuilds it from the store
        manager.route(chat("m2", 2).put("tgt", member("member3")));
        // a2 refs the stored m2 and is delivered with m2 as its message. a3 refs an id the store
        // lacks and is dropped.
        manager.route(new JSONObject().put("id", "a2").put("ty", "i").put("ref", "m2").put("src", member("member2")));
        manager.route(new JSONObject().put("id", "a3").put("ty", "i").put("ref", "none").put("src", member("member2")));
        // m2 is absent because it targets member3; only m1 and a2 reached callbacks.
        assertEquals(Arrays.asList("m1", "a2"), receivedIds());
        assertEquals("m2", ((Acknowledgment) received.get(1)).getMessage().getMessageId());
    }

    @Test
    public void queriesTheStoredMessagesOfATypeOrOfAll() throws Exception {
        final BlockingQueue<Object[]> found = new LinkedBlockingQueue<Object[]>();
        FindChatMessagesCallback findChats = new FindChatMessagesCallback() {
            @Override
            public void onFindChatMessages(ArrayList<ChatMessage> messages, CallbackContext callbackContext,
                    GalnofenException exception) {
                found.add(new Object[] { messages, callbackContext, exception });
            }
        };
        FindMessagesCallback findAll = new FindMessagesCallback() {
            @Override
            public void onFindMessages(ArrayList<Message> messages, CallbackContext callbackContext,
                    GalnofenException exception) {
                found.add(new Object[] { messages, callbackContext, exception });
            }
        };
        CallbackContext context = new CallbackContext();
        // Before a member is set, both a known type and an unknown type fail with a
        // MessageException, null messages and the given context. An unknown type is answered
        // through the generic FindMessagesCallback.
        for (MessageQuery query : Arrays.asList(new MessageQuery("i", context), new MessageQuery("unknown", context))) {
            manager.query(query, query.getMessageType().equals("i") ? findChats : findAll);
            Object[] answer = next(found);
            assertNull(answer[0]);
            assertSame(context, answer[1]);
            assertTrue(answer[2] instanceof MessageException);
        }

        // Four items are routed: chats m2 and m1, a1 which has a ref, and m3 for member3.
        setMember();
        manager.route(chat("m2", 2));
        manager.route(chat("m1", 1));
        manager.route(chat("a1", 3).put("ref", "m1"));
        manager.route(chat("m3", 4).put("tgt", member("member3")));
        manager.query(new MessageQuery("i", context), findChats);
        Object[] answer = next(found);
        // Only m1 and m2 count: a1 has a ref and m3 targets member3. m1 comes first by its smaller
        // ts although it was routed after m2.
        assertEquals(2, ((ArrayList<?>) answer[0]).size());
        assertEquals("m1", ((ChatMessage) ((ArrayList<?>) answer[0]).get(0)).getMessageId());
        assertNull(answer[2]);
        // The unknown type matches messages of any type, here the same two chats.
        manager.query(new MessageQuery("unknown", context), findAll);
        assertEquals(2, ((ArrayList<?>) next(found)[0]).size());
        // No "t" (alert) messages exist, so the answer is an empty list rather than null, with no
        // exception.
        manager.query(new MessageQuery("t", context), new FindAlertMessagesCallback() {
            @Override
            public void onFindAlertMessages(ArrayList<AlertMessage> messages, CallbackContext callbackContext,
                    GalnofenException exception) {
                found.add(new Object[] { messages, callbackContext, exception });
            }
        });
        answer = next(found);
        assertTrue(((ArrayList<?>) answer[0]).isEmpty());
        assertNull(answer[2]);
    }

    @Test
    public void syncsFromTheStoredTokenAndRoutesMessagesBeforeAcknowledgments() throws Exception {
        setMember();
        callbackCenter().addCallback(sendCallback);
        send();
        // The ts of the server copy is what the first sync must record as its token.
        long firstTs = ((ChatMessage) next(outcomes)[0]).getData().getLong("ts");
        // The sync finishes on its own; the token stored under type "m" and member1 is polled for
        // until it appears.
        manager.syncMessages();
        waitUntil(() -> store.getSyncToken("m", "member1") != null);
        assertEquals(firstTs, store.getSyncToken("m", "member1").getLong("ts"));
        send();
        long secondTs = ((ChatMessage) next(outcomes)[0]).getData().getLong("ts");
        // The second sync sends the first token back, so only items newer than firstTs are asked
        // for, and the stored token then advances to secondTs.
        manager.syncMessages();
        waitUntil(() -> store.getSyncToken("m", "member1").getLong("ts") == secondTs);
        JSONObject params = backend.received("ekhoSyncMessages").get(1);
        assertEquals("member1", params.getString("userId"));
        assertEquals(firstTs, params.getJSONObject("syncToken").getLong("ts"));
        assertEquals(secondTs, store.getSyncToken("m", "member1").getLong("ts"));

        callbackCenter().addCallback(receiveCallback);
        callbackCenter().addCallback(receiveAckCallback);
        // Messages are routed in ts order (m1 before m2), and only then acknowledgments, even a1
        // whose ts of 5 is the smallest. The token passed in then replaces the stored one.
        manager.handleSyncMessages(new JSONArray().put(chat("m2", 20)).put(chat("m1", 10)),
                new JSONArray().put(chat("a1", 5).put("ref", "m2")), "m", "member1", new JSONObject().put("ts", 20));
        assertEquals(Arrays.asList("m1", "m2", "a1"), receivedIds());
        assertEquals(20, store.getSyncToken("m", "member1").getLong("ts"));
    }

    @Test
    public void replaysStoredMessagesToALaterCallbackInPagesAndOnlyOnce() throws Exception {
        callbackCenter().addCallback(receiveCallback);
        // This message reaches the callback while it is registered, so it must not be replayed
        // later.
        manager.route(chat("delivered", 1));
        callbackCenter().removeCallback(receiveCallback);
        // 51 messages are stored while no receive callback is registered.
        for (int i = 0; i < 51; i++) {
            manager.route(chat("m" + i, 10 + i));
        }
        received.clear();
        callbackCenter().addCallback(receiveCallback);
        // addCallback replays a first page of 50 before it returns; the 51st comes afterwards,
        // which awaitReceived waits for.
        assertEquals(50, received.size());
        awaitReceived(51);
        List<String> ids = receivedIds();
        // Replay follows ts order: m0 (ts 10) first, m50 (ts 60) last.
        assertEquals("m0", ids.get(0));
        assertEquals("m50", ids.get(50));
        // Routing an already replayed id again delivers nothing, so the count stays at 51.
        manager.route(chat("m0", 10));
        assertEquals(51, received.size());

        // Stored acknowledgments are paged the same way: one page now, the next a second later.
        for (int i = 0; i < 51; i++) {
            // All 51 acknowledgments ref m0, which is stored, so none is dropped for a missing
            // message.
            manager.route(chat("a" + i, 100 + i).put("ref", "m0"));
        }
        received.clear();
        callbackCenter().addCallback(receiveAckCallback);
        assertEquals(50, received.size());
        awaitReceived(51);
    }
}
