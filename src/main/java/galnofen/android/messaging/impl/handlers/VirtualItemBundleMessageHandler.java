/*
 * Adapts virtual-item bundle messages to the shared message-handler base and, unlike the plain
 * handlers, resolves the message body into item objects. The constructor keeps a VirtualItemModule
 * next to the acknowledgment factory built from the handler and the messaging store. createMessage
 * reads the products array from the message JSON, looks up each productId in that module, and
 * builds a VirtualItemBundle from the items it finds. Send, receive and query hooks forward
 * directly to the matching callback methods.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.modules.VirtualItemModule;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.FindVirtualItemBundleMessagesCallback;
import galnofen.android.messaging.ReceiveVirtualItemBundleMessageCallback;
import galnofen.android.messaging.SendVirtualItemBundleMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.VirtualItemBundleAcknowledgment;
import galnofen.android.messaging.VirtualItemBundleMessage;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;
import galnofen.android.virtualitem.VirtualItem;
import galnofen.android.virtualitem.VirtualItemAndQuantity;
import galnofen.android.virtualitem.VirtualItemBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualItemBundleMessageHandler
        extends BaseMessageHandler<VirtualItemBundleMessage, VirtualItemBundleAcknowledgment, ReceiveVirtualItemBundleMessageCallback, SendVirtualItemBundleMessageCallback, FindVirtualItemBundleMessagesCallback> {

    private static final Logger LOGGER = Logger.getLogger(VirtualItemBundleMessageHandler.class);

    // modules
    private final VirtualItemModule virtualItemModule;

    /**
     * Argument order differs from the other handlers: the callback center comes first and
     * messagingContext third. messagingContext must be non-null because its store is read while
     * the super arguments are built.
     */
    public VirtualItemBundleMessageHandler(CallbackCenter callbackCenter,
            VirtualItemModule virtualItemModule,
            MessagingContext messagingContext, VirtualItemBundleAcknowledgmentHandler acknowledgmentHandler) {
        super(messagingContext, callbackCenter, ReceiveVirtualItemBundleMessageCallback.class,
                SendVirtualItemBundleMessageCallback.class,
                new AcknowledgmentFactory<VirtualItemBundleAcknowledgment>(
                        acknowledgmentHandler, messagingContext.getMessagingStore()));
        this.virtualItemModule = virtualItemModule;
    }

    @Override
    public String getType() {
        // Constant type tag for bundle messages; any tag-based matching depends on this exact
        // string.
        return "c";
    }

    @Override
    public void handleSend(VirtualItemBundleMessage message,
            VirtualItemBundleMessage outboxMessage,
            CallbackContext callbackContext, GalnofenException exception,
            SendVirtualItemBundleMessageCallback virtualItemBundleMessageCallback) {
        virtualItemBundleMessageCallback.onSendVirtualItemBundleMessage(message, outboxMessage, callbackContext, exception);
    }

    @Override
    public void handleReceive(VirtualItemBundleMessage message,
            ReceiveVirtualItemBundleMessageCallback virtualItemBundleMessageCallback)
            throws Exception {
        virtualItemBundleMessageCallback.onReceiveVirtualItemBundleMessage(message);
    }

    @Override
    public VirtualItemBundleMessage createMessage(
            MessagingData messagingData, SourceAddress source, TargetAddress target)
            throws Exception {

        VirtualItemBundleMessage msg;

        // Without the module no bundle can be built, so the method logs an error and returns null;
        // callers must handle a null message.
        if (virtualItemModule == null) {
            LOGGER.e("Cannot handle VirtualItemBundleMessage, Product module not available.");
            msg = null;
        } else {
            ArrayList<VirtualItemAndQuantity> products = new ArrayList<VirtualItemAndQuantity>();
            // The array sits at body.products in the message JSON; the loop guard below tolerates
            // a null result, which yields an empty bundle.
            JSONArray ja = JsonHelper.traverse(messagingData.toJson(), "body", "products").asJSONArray();
            for (int index = 0; ja != null && index < ja.length(); index++) {
                // optJSONObject returns null for entries that are not objects, so such entries are
                // skipped silently.
                JSONObject json = ja.optJSONObject(index);
                if (json != null) {
                    // optString yields an empty string when productId is absent; the lookup then
                    // decides whether that entry survives.
                    String productId = json.optString("productId");
                    VirtualItem product = virtualItemModule.getProduct(productId);
                    // Unknown ids are dropped with a warning rather than failing the message. For
                    // example, products [{productId:"a",qty:2},{productId:"x",qty:1}], where only
                    // "a" is known, give a bundle holding one entry, "a" with quantity 2.
                    if (product == null) {
                        LOGGER.w("virtualItem with id="
                                + productId + " not found in ProductModule");
                    } else {
                        // optInt returns 0 when qty is missing or not numeric, so such an entry is
                        // kept with zero units.
                        int units = json.optInt("qty");
                        VirtualItemAndQuantity productInfo = new VirtualItemAndQuantity(
                                product, units);
                        products.add(productInfo);
                    }
                }
            }

            // The bundle is built even when no item resolved, so a message with an empty bundle is
            // still returned.
            VirtualItemBundle bundle = new VirtualItemBundle(products);
            // toJson is called a second time here, so the message keeps the full JSON, not only
            // the resolved products.
            msg = new VirtualItemBundleMessage(messagingData.toJson(), source, target,
                    acknowledgmentFactory, bundle);
        }

        return msg;
    }

    @Override
    public void handleQuery(ArrayList<VirtualItemBundleMessage> list, CallbackContext callbackContext, GalnofenException exception, FindVirtualItemBundleMessagesCallback callback)
            throws Exception {
        callback.onFindVirtualItemBundleMessages(list, callbackContext, exception);
    }
}
