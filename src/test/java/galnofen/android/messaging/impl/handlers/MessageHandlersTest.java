/*
 * Drives MessageManager with raw message JSON for each type code and checks which callback
 * interface each delivery reaches. setUp makes member1 current and registers the virtual items
 * "gold" and "gem". It also builds one dynamic proxy that implements the Receive, Send and Find
 * callback interfaces of all ten types, queues (interface simple name, first argument) for each
 * call, and adds it to the callback center. Tests take the calls in order with the two-argument
 * next, and each test ends by checking that no extra call was queued.
 */
package galnofen.android.messaging.impl.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.SdkTestCase;
import galnofen.android.impl.modules.VirtualItemModule;
import galnofen.android.membership.Member;
import galnofen.android.membership.Members;
import galnofen.android.messaging.CouponMessage;
import galnofen.android.messaging.MemberAddress;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.VirtualItemBundleMessage;
import galnofen.android.messaging.impl.MessageManager;
import galnofen.android.messaging.impl.MessageQuery;
import galnofen.android.messaging.impl.MessagingDataBuilder;
import galnofen.android.virtualitem.VirtualItem;
import galnofen.android.virtualitem.VirtualItemAndQuantity;
import galnofen.android.virtualitem.VirtualItemBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class MessageHandlersTest extends SdkTestCase {

    /**
     * CODES[i] is the ty code of TYPES[i], so both arrays must keep the same order and length.
     */
    private static final String[] CODES = { "t", "i", "k", "q", "u", "rqu", "rpu", "rqf", "n", "c" };
    private static final String[] TYPES = { "Alert", "Chat", "CommunityActivity", "Coupon", "Custom",
            "CustomRequest", "CustomResponse", "FriendRequest", "Status", "VirtualItemBundle" };

    /** (callback interface, first argument) of every call that reached the recorder. */
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
    private Callback recorder;
    private MessageManager messageManager;

    @Before
    public void setUp() throws Exception {
        Members.setCurrent(new Member(new JSONObject().put("memberId", "member1")));
        messageManager = galnofen.getModule(MessageManager.class);
        galnofen.getModule(VirtualItemModule.class).addVirtualItem(new VirtualItem("gold"));
        galnofen.getModule(VirtualItemModule.class).addVirtualItem(new VirtualItem("gem"));
        List<Class<?>> interfaces = new ArrayList<Class<?>>();
        for (String type : TYPES) {
            for (String name : new String[] { "Receive%sMessageCallback", "Send%sMessageCallback",
                    "Find%sMessagesCallback" }) {
                // Interface names are built from the type names, so each type needs all three
                // interfaces to exist or Class.forName throws.
                interfaces.add(Class.forName("galnofen.android.messaging." + String.format(name, type)));
            }
        }
        recorder = (Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[0]), new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Object methods also reach the handler. They are answered by identity and
                        // never queued, so the proxy equals only itself and lookups by it in the
                        // callback center behave.
                        if (method.getName().equals("equals")) {
                            return proxy == args[0];
                        } else if (method.getName().equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        } else if (method.getName().equals("toString")) {
                            return "recorder";
                        }
                        // The declaring interface's simple name is what next compares, e.g.
                        // ReceiveCouponMessageCallback for a coupon delivery.
                        calls.add(new Object[] { method.getDeclaringClass().getSimpleName(), args[0] });
                        return null;
                    }
                });
        callbackCenter().addCallback(recorder);
    }

    private void route(String id, String code, JSONObject body) throws Exception {
        // hist is set so the routed message is stored, and there is no tgt, so it is for this
        // install. The find check in the first test relies on both.
        messageManager.route(new JSONObject().put("id", id).put("ty", code).put("hist", new JSONObject())
                .put("body", body));
    }

    /** The first argument of the next call, which must reach that interface with an argument of that class. */
    private Object next(String callback, String argClass) throws Exception {
        Object[] call = next(calls);
        assertEquals(callback, call[0]);
        // A null argument is compared as null rather than by its class.
        assertEquals(argClass, call[1] == null ? null : call[1].getClass().getSimpleName());
        return call[1];
    }

    private static JSONObject item(String productId, int qty) throws Exception {
        return new JSONObject().put("productId", productId).put("qty", qty);
    }

    private static String bundle(VirtualItemBundle bundle) {
        String text = "";
        for (VirtualItemAndQuantity line : bundle.getVirtualItems()) {
            // Each line renders as id, "x", quantity and a space; for example, gold with quantity
            // 3 gives "goldx3 ".
            text += line.getVirtualItem().getId() + "x" + line.getQuantity() + " ";
        }
        return text;
    }

    @Test
    public void eachTypeReachesOnlyItsOwnReceiveSendAndFindCallbacks() throws Exception {
        // For each type, one message is routed, one sent, and then a query must find exactly two,
        // both of that type's message class.
        for (int i = 0; i < CODES.length; i++) {
            String type = TYPES[i] + "Message";
            // The same body, with a couponCampaign holding code and name, is used for every type;
            // coupon messages need it.
            JSONObject body = new JSONObject().put("couponCampaign",
                    new JSONObject().put("code", "C").put("name", "N"));
            route("r" + i, CODES[i], body);
            assertEquals("r" + i, ((Message<?>) next("Receive" + type + "Callback", type)).getMessageId());
            messageManager.sendMessage(new MessagingDataBuilder(CODES[i], body), new CallbackContext(), null,
                    new MemberAddress("member2"));
            next("Send" + type + "Callback", type);
            messageManager.query(new MessageQuery(CODES[i], new CallbackContext()), recorder);
            // The find interface name is plural, e.g. FindChatMessagesCallback, and its first
            // argument is an ArrayList.
            ArrayList<?> found = (ArrayList<?>) next("Find" + type + "sCallback", "ArrayList");
            assertEquals(2, found.size());
            for (Object message : found) {
                assertEquals(type, message.getClass().getSimpleName());
            }
        }
        // Each route, send and query produced exactly one call.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void couponComesFromTheCampaignWithItsKnownItems() throws Exception {
        JSONObject campaign = new JSONObject().put("code", "C1").put("name", "Gold week").put("desc", "d")
                .put("image", "i.png").put("st", 10L).put("et", 20L)
                .put("virtualItems", new JSONArray().put(item("gold", 3)).put(item("lead", 1)).put(item("gem", 2)));
        String full = campaign.toString();
        // In org.json, put with a null value removes the key, so q1 lacks name and q2 lacks code.
        // Neither reaches the callback, and the next call is q3.
        route("q1", "q", new JSONObject().put("couponCampaign", new JSONObject(full).put("name", null)));
        route("q2", "q", new JSONObject().put("couponCampaign", new JSONObject(full).put("code", null)));
        route("q3", "q", new JSONObject().put("couponCampaign", campaign));
        CouponMessage coupon = (CouponMessage) next("ReceiveCouponMessageCallback", "CouponMessage");
        assertEquals("q3", coupon.getMessageId());
        assertEquals("C1 Gold week d i.png 10 20", coupon.getCode() + " " + coupon.getName() + " "
                + coupon.getDescription() + " " + coupon.getImage() + " " + coupon.getStartTime() + " "
                + coupon.getEndTime());
        // The unknown lead is left out, and gold and gem keep their campaign order.
        assertEquals("goldx3 gemx2 ", bundle(coupon.getVirtualItemBundle()));

        route("q4", "q", new JSONObject().put("couponCampaign", new JSONObject().put("code", "C2").put("name", "n")));
        coupon = (CouponMessage) next("ReceiveCouponMessageCallback", "CouponMessage");
        // With only code and name, description and image are null, start time is 0, end time is
        // Long.MAX_VALUE and the bundle is empty.
        assertEquals("null null 0 " + Long.MAX_VALUE + " ", coupon.getDescription() + " " + coupon.getImage()
                + " " + coupon.getStartTime() + " " + coupon.getEndTime() + " "
                + bundle(coupon.getVirtualItemBundle()));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void bundleHoldsTheKnownProductsAndCreditsBecomeAProduct() throws Exception {
        // lead (unregistered) and the non-object entry "x" are skipped without dropping the
        // message.
        route("c1", "c", new JSONObject().put("products",
                new JSONArray().put(item("gold", 2)).put(item("lead", 1)).put("x").put(item("gem", 4))));
        assertEquals("goldx2 gemx4 ", bundle(((VirtualItemBundleMessage) next(
                "ReceiveVirtualItemBundleMessageCallback", "VirtualItemBundleMessage")).getVirtualItemBundle()));
        // Code "nc" with a productId and credits becomes a VirtualItemBundleMessage. Its data ty
        // reads "c", and its bundle holds that product with the credits as quantity: gold x5.
        route("c2", "nc", new JSONObject().put("productId", "gold").put("credits", 5));
        VirtualItemBundleMessage message = (VirtualItemBundleMessage) next(
                "ReceiveVirtualItemBundleMessageCallback", "VirtualItemBundleMessage");
        assertEquals("c2 c goldx5 ", message.getMessageId() + " " + message.getData().getString("ty") + " "
                + bundle(message.getVirtualItemBundle()));
        // When both qty and credits are present, qty is used: gem x2, not x5.
        route("c3", "c", new JSONObject().put("productId", "gem").put("qty", 2).put("credits", 5));
        assertEquals("gemx2 ", bundle(((VirtualItemBundleMessage) next(
                "ReceiveVirtualItemBundleMessageCallback", "VirtualItemBundleMessage")).getVirtualItemBundle()));
        assertTrue(calls.isEmpty());
    }
}
