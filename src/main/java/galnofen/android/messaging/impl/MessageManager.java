/*
 * Routes messaging data between the server, a local message store and the callbacks of registered
 * handlers, and sends new messages and acknowledgments through the API manager. Incoming JSON is
 * normalized by convertMessageJSON, wrapped as MessagingData and passed to routeMessagingData.
 * That method picks one of four routes: acknowledgment or message, outgoing or incoming. Each
 * route stores history, checks the target, the callback and the done mark, then assembles an
 * object on the shared timer and hands it to its handler. Each send registers its request under
 * the outbox id in one of two maps; the send routes read those maps to reuse the caller's
 * CallbackContext and clear the entry once the callback has run. Adding a callback replays stored
 * data page by page, and coming online starts a member sync.
 */
package galnofen.android.messaging.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.DeviceIdentifiers;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.cache.WeakCacheRef;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.Channel;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.ModvarsManager;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.FindMessagesCallback;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.MessageInvalidException;
import galnofen.android.messaging.MessageSendException;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.assembler.AcknowledgmentAssembler;
import galnofen.android.messaging.impl.assembler.MessageAssembler;
import galnofen.android.messaging.impl.assembler.MultipleMessageAssembler;
import galnofen.android.messaging.impl.handlers.AcknowledgmentHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both a network-status listener and a callback-change listener: going online may start a
 * sync, and adding a callback replays stored data that still awaits it. Its shared state is the
 * messaging store inside messagingContext, the object cache, the timer and the two pending-request
 * maps declared at the end of the class.
 */
public class MessageManager implements UpdateNetworkStatusCallback,
        CallbackChangeCallback {
    protected static final String SYNC_MESSAGES_USERTYPE_MEMBER = "m";
    protected static final String SYNC_MESSAGES_USERTYPE_INSTALLINSTANCE = "i";
    private static final Logger LOGGER = new Logger(MessageManager.class, "MESSAGES");
    /**
     * Every assembler call in this class passes this value together with TimeUnit.SECONDS as its
     * timeout, for single messages, acknowledgments and query or replay batches alike.
     */
    private static final long TIMEOUT_IN_SEC = 30; // 30 seconds
    /**
     * Page size passed to findRequiredCallbackMessages when a new callback triggers a replay; each
     * page arrives in one listener call, and the next page is requested one second later.
     */
    private static final int CALLBACKCHUNK = 50;

    /**
     * Resolves message and acknowledgment handlers by type string; every route and every send
     * finds its handler here, and the register methods add to it.
     */
    private final MessagingHandlerRegistry mReg;
    /**
     * Yields AddressFactory instances by key and by address class; it turns SourceAddress and
     * TargetAddress objects into JSON for sends and is handed to the assemblers.
     */
    private final AddressFactoryRegistry aReg;
    /**
     * Owns the MessagingStore that holds history, outbox entries, outbox exceptions, done marks
     * and sync tokens; every store access in this class goes through this context.
     */
    private final MessagingContext messagingContext;
    private final ApiManager apiManager;
    private final ModvarsManager modvarsManager;
    private final DeviceIdentifiers deviceIdentifiers;
    private final AppRegulator appRegulator;
    /**
     * Shared timer: passed to every assembler and used to space replay pages one second apart.
     */
    private final Timer timer;
    /**
     * Cache of assembled Message and Acknowledgment objects, held by weak references; the
     * acknowledgment routes read it to find the referenced message without assembling it again.
     */
    private final ObjectCache objectCache;
    /**
     * Channel on which CallbackCenter.hasCallback checks that a resolved callback is present
     * before a route does any assembly.
     */
    private final Channel callbackLookupChannel;

    /**
     * Creates empty handler and address-factory registries. Handlers and factories must then be
     * added through the register methods before anything is routed or sent, because routes and
     * sends look them up only in these registries.
     */
    public MessageManager(DeviceIdentifiers deviceIdentifiers,
            ObjectCache objectCache, ModvarsManager modvarsManager,
            Store store, ApiManager apiManager,
            SerializerManager serializerManager, AppRegulator appRegulator,
            Timer timer, Channel callbackLookupChannel) {
        this(new MessagingHandlerRegistry(), new AddressFactoryRegistry(),
                objectCache, modvarsManager, deviceIdentifiers, store,
                apiManager, serializerManager, appRegulator, timer,
                callbackLookupChannel);
    }

    /**
     * Wires the dependencies and prepares shared state. Expired messages are purged from the store
     * once, here, before any routing can happen. Message and Acknowledgment are registered as
     * cache keys with weak references, so a cached object stays reachable only while something
     * else holds it. Messages get a default expiry of Long.MAX_VALUE milliseconds, as far away as
     * a long allows.
     */
    public MessageManager(MessagingHandlerRegistry mReg,
            AddressFactoryRegistry aReg, ObjectCache objectCache,
            ModvarsManager modvarsManager, DeviceIdentifiers deviceIdentifiers,
            Store store, ApiManager apiManager,
            SerializerManager serializerManager, AppRegulator appRegulator,
            Timer timer, Channel callbackLookupChannel) {
        this.mReg = mReg;
        this.aReg = aReg;
        // The MessagingStore wraps the platform Store with the SerializerManager; afterwards it is
        // reached only through messagingContext.
        this.messagingContext = new MessagingContext(new MessagingStore(store,
                serializerManager));
        // Runs before the remaining fields are assigned, so it relies only on the store that was
        // just built.
        this.messagingContext.getMessagingStore().deleteExpiredMessages();
        this.apiManager = apiManager;
        this.modvarsManager = modvarsManager;
        this.deviceIdentifiers = deviceIdentifiers;
        this.appRegulator = appRegulator;
        this.timer = timer;
        this.objectCache = objectCache;
        this.callbackLookupChannel = callbackLookupChannel;
        objectCache.registerCacheKey(Message.class);
        objectCache.registerCacheKey(Acknowledgment.class);
        objectCache.updateDefaultExpiry(Message.class, TimeUnit.MILLISECONDS,
                Long.MAX_VALUE);
        objectCache.registerReferenceStrategy(Message.class,
                ObjectCache.Strategy.WEAK);
        objectCache.registerReferenceStrategy(Acknowledgment.class,
                ObjectCache.Strategy.WEAK);
    }

    public MessagingContext getMessagingContext() {
        return this.messagingContext;
    }

    /**
     * Normalizes a server message JSON in place and returns the same object. It fills the fields
     * the later code reads: type, products, history id, source, target and expiry. Because it
     * mutates its argument, the caller's JSONObject, or the element inside a JSONArray, is changed
     * as well.
     */
    private JSONObject convertMessageJSON(JSONObject json,
            DeviceIdentifiers deviceIdentifiers) throws JSONException {

        // Customized the json to put the "nc" as "c" to the json
        if (json.optString("ty", "").equals("nc")) {
            // The type is rewritten before the next check, so data that arrived as nc also passes
            // the c check below and gets its products array.
            json.put("ty", "c");
        }

        // Customized the json to put the credits as products to the json
        if (json.optString("ty", "").equals("c")) {
            JSONObject body = json.optJSONObject("body");
            String productId = JsonHelper.traverse(json, "body", "productId")
                    .asString(null);
            // The quantity takes body.qty first, then body.credits, then 0. Example: body
            // {productId: p1, credits: 5} has no qty, so qty is 5 and body gains products
            // [{productId: p1, qty: 5}]. With neither field present, qty is 0.
            int qty = JsonHelper.traverse(json, "body", "qty").asInt(
                    JsonHelper.traverse(json, "body", "credits").asInt(0));
            // Without a productId no products array is written, and the body stays as it was
            // received.
            if (productId != null) {
                JSONArray bundles = new JSONArray();
                JSONObject bundle = new JSONObject();
                bundle.put("productId", productId);
                bundle.put("qty", qty);
                bundles.put(bundle);
                body.put("products", bundles);
            }
        }

        // Customized the json to put the historic json to be default install id
        // if it's empty
        if (json.has("hist")) {
            JSONObject hist = json.optJSONObject("hist");
            // Only a history object of type i that lacks an id gets one, namely this device's
            // install id. A history of any other type, one with no ty at all (optString then
            // yields an empty string), or one that already has an id is left untouched.
            if (hist != null && !hist.has("id")
                    && hist.optString("ty").equals("i")) {
                hist.put("id", deviceIdentifiers.getInstallId().getId());
            }
        }

        // A src given as a plain string is replaced by an object of type s that holds the string
        // as systemId. An src that is already a JSON object is kept as it is.
        Object srcObj = json.opt("src");
        if (srcObj != null && srcObj instanceof String) {
            JSONObject src = new JSONObject();
            src.put("ty", "s");
            src.put("systemId", srcObj);
            json.put("src", src);
        }

        // A missing src gets the same type-s object with an empty systemId, so a message without
        // src still carries a source object.
        if (srcObj == null) {
            JSONObject src = new JSONObject();
            src.put("ty", "s");
            src.put("systemId", "");
            json.put("src", src);
        }

        // A message without a tgt is addressed to this install: type i with the install id.
        if (!json.has("tgt")) {
            JSONObject tgt = new JSONObject();
            tgt.put("ty", "i");
            tgt.put("installId", deviceIdentifiers.getInstallId().getId());
            json.put("tgt", tgt);
        }

        // A missing expts becomes Long.MAX_VALUE, the latest timestamp a long can hold.
        if (!json.has("expts")) {
            json.put("expts", Long.MAX_VALUE);
        }

        return json;
    }

    /**
     * Entry point for one raw message JSON. It normalizes the JSON, builds MessagingData and
     * routes it with an event context built from the current modvars snapshot. Any failure,
     * including invalid data, is logged as a warning and not rethrown.
     */
    public void route(JSONObject json) {
        try {
            JSONObject msgDataJson = convertMessageJSON(json, deviceIdentifiers);
            MessagingData data = new MessagingData(msgDataJson);
            MessagingEventContext messagingEventContext = new MessagingEventContext(
                    modvarsManager.getAll());
            routeMessagingData(data, messagingEventContext);
        } catch (Exception e) {
            LOGGER.w(e);
        }
    }

    /**
     * Chooses one of four routes from two tests: acknowledgment or message, and outgoing or
     * incoming as the event context judges it. Each route gets a null callback, which leaves the
     * handler's getReceiveCallback or getSendCallback to resolve the callback, and a null send
     * exception. An exception a route throws outside its own try blocks lands in the catch here
     * and is logged.
     */
    public void routeMessagingData(MessagingData data,
            MessagingEventContext messagingEventContext) {
        try {
            if (data.isAcknowledgment()) {
                if (messagingEventContext.isOutGoing(data)) {
                    routeAcknowledgmentSend(messagingEventContext, data, null,
                            null);
                } else {
                    routeAcknowledgmentReceive(messagingEventContext, data, null);
                }
            } else {
                if (messagingEventContext.isOutGoing(data)) {
                    routeMessageSend(messagingEventContext, data, null, null);
                } else {
                    routeMessageReceive(messagingEventContext, data, null);
                }
            }
        } catch (Exception e) {
            LOGGER.w(e);
        }
    }

    /**
     * Delivers one incoming message to its handler's receive callback. It returns early for data
     * with no type or data that has expired. History is stored before any callback check, so the
     * data is kept even when nothing can receive it now; only then is the Message assembled. The
     * callback argument is null when called from routeMessagingData and non-null when called from
     * a callback replay.
     */
    private <C extends ReceiveMessagingCallback> void routeMessageReceive(
            MessagingEventContext messagingEventContext,
            final MessagingData messagingData, C callback) {
        String type = messagingData.getType();
        if (type == null || messagingData.isExpired()) {
            return;
        }
        if (messagingData.shouldEnableHistory()) {
            messagingContext.getMessagingStore().storeMessageData(messagingData);
        }
        // Handler lookup and callback resolution sit outside the try below, so a failure here
        // propagates to the caller's catch instead of being logged as a creation error.
        final MessageHandler<Message, C, ?, ?> messageHandler = mReg
                .getMessageHandler(type);
        final C receiveCallback = messageHandler.getReceiveCallback(callback);

        // Three checks gate delivery: the data targets this device, the resolved callback is
        // present on the lookup channel, and the store has not already marked it done for this
        // context. If any check fails nothing more happens, and any stored history stays in the
        // store.
        if (messagingEventContext.isTargetedDevice(messagingData)
                && CallbackCenter.hasCallback(receiveCallback, callbackLookupChannel)
                && !messagingContext.getMessagingStore()
                        .isCallbackMarkedDone(messagingData,
                                messagingEventContext)) {
            // The result arrives through the listener, not as a return value; the catch here only
            // sees errors raised while constructing or starting the assembler.
            try {
                new MessageAssembler(messagingData, aReg, messageHandler,
                        appRegulator).assemble(timer, TIMEOUT_IN_SEC,
                        TimeUnit.SECONDS,
                        new CompleteListener<Message, Exception>() {
                            @Override
                            public void onComplete(Message message,
                                    Exception exception) {
                                // An assembly that ends with an exception stops here: no callback
                                // runs and nothing is marked.
                                if (exception == null) {
                                    try {
                                        // cache message
                                        objectCache.cache(new WeakCacheRef(
                                                Message.class, message));

                                        // The message is cached before the callback so that the
                                        // acknowledgment routes' cache lookups can find it. It is
                                        // marked with false, the flag the receive paths pass, only
                                        // after handleReceive returns, so a callback that throws
                                        // leaves it unmarked and the error is logged.
                                        messageHandler.handleReceive(message,
                                                receiveCallback);
                                        messagingContext.getMessagingStore()
                                                .markCallback(messagingData,
                                                        messagingEventContext,
                                                        false);
                                    } catch (Exception e) {
                                        LOGGER.w("Message "
                                                + messagingData.getMessageId()
                                                + "  callback error.", e);
                                    }
                                }
                            };
                        });

            } catch (Exception e) {
                LOGGER.w("Message " + messagingData.getMessageId()
                        + "  creation error.", e);
            }
        }
    }

    /**
     * Routes a send result given as raw JSON, together with the exception the send produced or
     * null on success. The JSON is used as given, without convertMessageJSON. Only the
     * MessageInvalidException from the MessagingData constructor is caught and logged as an error;
     * other exceptions propagate to the caller.
     */
    public void routeMessageSend(JSONObject json,
            GalnofenException sendException) {
        try {
            MessagingData data = new MessagingData(json);
            MessagingEventContext messagingEventContext = new MessagingEventContext(
                    modvarsManager.getAll());
            routeMessageSend(messagingEventContext, data, sendException, null);
        } catch (MessageInvalidException e) {
            LOGGER.e("Message Error", e);
        }
    }

    /**
     * Reports an outgoing message to its handler's send callback. On success it passes the sent
     * and outbox messages; on failure it passes the outbox message and the error. History and any
     * send exception are stored first, and onMessageCallbackAdded reads that exception back when
     * it replays a failed send from the store.
     */
    private <C extends SendMessagingCallback> void routeMessageSend(
            MessagingEventContext messagingEventContext,
            final MessagingData messagingData, GalnofenException sendException,
            C callback) {
        String type = messagingData.getType();
        if (type == null || messagingData.isExpired()) {
            return;
        }
        if (messagingData.shouldEnableHistory()) {
            messagingContext.getMessagingStore().storeMessageData(messagingData);
            // The exception is stored only together with history; when history is disabled it
            // still reaches the callback now but is not kept.
            if (sendException != null) {
                messagingContext.getMessagingStore().storeOutboxException(
                        messagingData.getOutboxId(), sendException);
            }
        }
        final MessageHandler<Message, ?, C, ?> messageHandler = mReg
                .getMessageHandler(type);
        final C sendCallback = messageHandler.getSendCallback(callback);
        // A request exists when this instance sent the message through sendMessage and its success
        // callback has not yet finished. Its CallbackContext is reused so the caller sees the
        // context it passed in; without a request a fresh, empty context is used.
        final MessageSendRequest<?> request = messageSendRequestHashMap
                .get(messagingData.getOutboxId());
        CallbackContext callbackContext;
        if (request != null) {
            callbackContext = request.getCallbackContext();
        } else {
            callbackContext = new CallbackContext();
        }
        // All four must hold: the data targets this device, a callback exists on the lookup
        // channel, the send is not already marked done, and any registered request is not
        // processing, checked last so that a route that cannot run leaves the request to a replay.
        // Otherwise only a verbose line is logged.
        if (messagingEventContext.isTargetedDevice(messagingData)
                && CallbackCenter.hasCallback(sendCallback, callbackLookupChannel)
                && !messagingContext.getMessagingStore()
                        .isCallbackMarkedDone(messagingData,
                                messagingEventContext)
                && (request == null || request.isNotProcessing())) {
            try {
                // The outbox copy is read before its store entry is deleted, so the listeners
                // below can still use it. The deletion happens at once, whatever the later
                // assembly does.
                final MessagingData outboxData = messagingContext
                        .getMessagingStore().getMessageData(
                                messagingData.getOutboxId());
                messagingContext.getMessagingStore().deleteMessageData(
                        messagingData.getOutboxId());
                final CallbackContext context = callbackContext;
                // This failure branch assembles outboxData, the stored outbox copy, instead of the
                // server data. Its listener calls handleSend without checking the assembly error,
                // passing a null sent message first. It neither marks the data done nor removes
                // the request from the map.
                if (sendException != null) {
                    // send failed: invoke callback with the error and clear the
                    // stored exception.
                    new MessageAssembler(outboxData, aReg, messageHandler,
                            appRegulator).assemble(timer, TIMEOUT_IN_SEC,
                            TimeUnit.SECONDS,
                            new CompleteListener<Message, Exception>() {
                                @Override
                                public void onComplete(Message message,
                                        Exception error) {

                                    messageHandler.handleSend(null, message,
                                            context, sendException, sendCallback);
                                    messagingContext
                                            .getMessagingStore()
                                            .deleteOutboxException(
                                                    messagingData.getOutboxId());
                                }
                            });
                } else {
                    // On success the server data is assembled and cached, and an outbox Message is
                    // rebuilt from the stored copy using the delivered message's source and
                    // target. If there was no stored copy, outboxMessage stays null.
                    new MessageAssembler(messagingData, aReg, messageHandler,
                            appRegulator).assemble(timer, TIMEOUT_IN_SEC,
                            TimeUnit.SECONDS,
                            new CompleteListener<Message, Exception>() {

                                @Override
                                public void onComplete(Message message,
                                        Exception exception) {
                                    if (exception == null) {
                                        try {
                                            // cache message
                                            objectCache.cache(new WeakCacheRef(
                                                    Message.class, message));
                                            Message outboxMessage = null;
                                            if (outboxData != null) {
                                                outboxMessage = messageHandler
                                                        .createMessage(
                                                                outboxData,
                                                                message.getSource(),
                                                                message.getTarget());
                                            }
                                            // Here the data is marked with true, the send flag,
                                            // before handleSend runs, so a throwing callback still
                                            // leaves it marked. The request is removed from the
                                            // map only after handleSend returns.
                                            messagingContext
                                                    .getMessagingStore()
                                                    .markCallback(
                                                            messagingData,
                                                            messagingEventContext,
                                                            true);

                                            messageHandler.handleSend(message,
                                                    outboxMessage, context,
                                                    null, sendCallback);
                                            messageSendRequestHashMap
                                                    .remove(messagingData
                                                            .getOutboxId());
                                            LOGGER.v("Message "
                                                    + messagingData
                                                            .getMessageId()
                                                    + "  delivered.");
                                        } catch (Exception e) {
                                            LOGGER.w("Message "
                                                    + messagingData
                                                            .getMessageId()
                                                    + "  callback error.", e);
                                        }
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                LOGGER.w("Message " + messagingData.getMessageId()
                        + "  creation error.", e);
            }
        } else {
            // Reached when any of the four checks fails; nothing is written beyond the history
            // stored above.
            LOGGER.v("Message " + messagingData.getMessageId()
                    + " already handled.");
        }

    }

    /**
     * Delivers an incoming acknowledgment to its handler's receive callback. The early return, the
     * history storage and the three delivery checks match routeMessageReceive. The acknowledgment
     * needs the Message it references. A cached Message is used directly; otherwise the stored
     * data for the referenced id is assembled with the handler for that data's own type. When
     * neither exists, a MessageException is thrown and logged as a creation error.
     */
    private <C extends ReceiveMessagingCallback> void routeAcknowledgmentReceive(
            MessagingEventContext messagingEventContext,
            final MessagingData messagingData, C callback) {
        String type = messagingData.getType();
        if (type == null || messagingData.isExpired()) {
            return;
        }
        if (messagingData.shouldEnableHistory()) {
            messagingContext.getMessagingStore().storeMessageData(messagingData);
        }
        final AcknowledgmentHandler<Acknowledgment, Message, C, ?> ackHandler = mReg
                .getAcknowledgmentHandler(type);
        final C receiveCallback = ackHandler.getReceiveCallback(callback);

        if (messagingEventContext.isTargetedDevice(messagingData)
                && CallbackCenter.hasCallback(receiveCallback, callbackLookupChannel)
                && !messagingContext.getMessagingStore()
                        .isCallbackMarkedDone(messagingData,
                                messagingEventContext)) {
            // The cache holds messages only weakly, so this lookup can miss even for a message
            // seen earlier; the store fallback below handles that case when the message's data was
            // stored.
            Message message = objectCache.getValue(Message.class,
                    messagingData.getReferencedMessageId());
            try {
                AcknowledgmentAssembler assembler = null;
                if (message != null) {
                    assembler = new AcknowledgmentAssembler(messagingData, message,
                            ackHandler);
                } else { // message not cached
                    MessagingData refMessagingData = messagingContext
                            .getMessagingStore().getMessageData(
                                    messagingData.getReferencedMessageId());
                    if (refMessagingData == null) {
                        throw ExceptionManager
                                .newException(MessageException.class,
                                        "Unable to create acknowledgment for callback, referenced message not found.");
                    }
                    // The referenced message's handler is chosen by that message's own type, which
                    // need not equal the acknowledgment type used for ackHandler.
                    MessageHandler msgHandler = mReg
                            .getMessageHandler(refMessagingData.getType());
                    assembler = new AcknowledgmentAssembler(messagingData,
                            refMessagingData, aReg, msgHandler, appRegulator,
                            ackHandler);
                }
                assembler.assemble(timer, TIMEOUT_IN_SEC, TimeUnit.SECONDS,
                        new CompleteListener<Acknowledgment, Exception>() {
                            @Override
                            public void onComplete(
                                    Acknowledgment acknowledgment,
                                    Exception exception) {
                                // As in the message route, a failed assembly stops here. Otherwise
                                // the acknowledgment is cached, delivered and then marked with
                                // false, and a throwing callback leaves it unmarked.
                                if (exception == null) {

                                    try {
                                        // cache ack
                                        objectCache.cache(new WeakCacheRef(
                                                Acknowledgment.class,
                                                acknowledgment));
                                        ackHandler.handleReceive(acknowledgment,
                                                receiveCallback);
                                        messagingContext
                                                .getMessagingStore()
                                                .markCallback(messagingData,
                                                        messagingEventContext,
                                                        false);
                                    } catch (Exception e) {
                                        LOGGER.w("Acknowledgment "
                                                + messagingData.getMessageId()
                                                + "  callback error.", e);
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                LOGGER.w("Acknowledgment " + messagingData.getMessageId()
                        + "  creation error.", e);
            }

        }
    }

    /**
     * Raw-JSON counterpart of routeMessageSend for acknowledgments. It builds MessagingData
     * without normalization, logs only MessageInvalidException and passes the send exception
     * through.
     */
    public void routeAcknowledgmentSend(JSONObject json,
            GalnofenException sendException) {
        try {
            MessagingData data = new MessagingData(json);
            MessagingEventContext messagingEventContext = new MessagingEventContext(
                    modvarsManager.getAll());
            routeAcknowledgmentSend(messagingEventContext, data, sendException,
                    null);
        } catch (MessageInvalidException e) {
            LOGGER.e("Acknowledgment Error", e);
        }
    }

    /**
     * Reports an outgoing acknowledgment to its send callback. The referenced Message comes from
     * the pending request's outbox acknowledgment when a request is registered, otherwise from the
     * weak cache. Each assembly branch falls back to stored data when that message is missing.
     * Gating, reading then deleting the outbox copy, and reusing the request's context all follow
     * routeMessageSend.
     */
    private <C extends SendMessagingCallback> void routeAcknowledgmentSend(
            MessagingEventContext messagingEventContext,
            final MessagingData messagingData, GalnofenException sendException,
            C callback) {
        String type = messagingData.getType();
        if (type == null || messagingData.isExpired()) {
            return;
        }
        if (messagingData.shouldEnableHistory()) {
            messagingContext.getMessagingStore().storeMessageData(messagingData);
            if (sendException != null) {
                messagingContext.getMessagingStore().storeOutboxException(
                        messagingData.getOutboxId(), sendException);
            }
        }
        final AcknowledgmentHandler<Acknowledgment, Message, ?, C> ackHandler = mReg
                .getAcknowledgmentHandler(type);
        final C sendCallback = ackHandler.getSendCallback(callback);
        final AcknowledgmentSendRequest<?> request = acknowledgmentSendRequestHashMap
                .get(messagingData.getOutboxId());
        CallbackContext callbackContext;
        // With a request, getOutboxAck is read directly; sendAcknowledgement calls setOutboxAck on
        // each request before putting it in the map.
        Message message = null;
        if (request != null) {
            callbackContext = request.getCallbackContext();
            message = request.getOutboxAck().getMessage();
        } else {
            callbackContext = new CallbackContext();
            message = objectCache.getValue(Message.class,
                    messagingData.getReferencedMessageId());
        }
        if (messagingEventContext.isTargetedDevice(messagingData)
                && CallbackCenter.hasCallback(sendCallback, callbackLookupChannel)
                && !messagingContext.getMessagingStore()
                        .isCallbackMarkedDone(messagingData,
                                messagingEventContext)
                && (request == null || request.isNotProcessing())) {
            try {
                final MessagingData outboxData = messagingContext
                        .getMessagingStore().getMessageData(
                                messagingData.getOutboxId());
                messagingContext.getMessagingStore().deleteMessageData(
                        messagingData.getOutboxId());
                final CallbackContext context = callbackContext;
                // This failure branch builds the assembler from outboxData, the stored outbox
                // copy. Its listener passes a null sent acknowledgment, the assembled outbox
                // acknowledgment and the exception. Unlike the message route, it leaves the stored
                // outbox exception in place and marks nothing.
                if (sendException != null) {
                    AcknowledgmentAssembler assembler = null;
                    if (message != null) {
                        assembler = new AcknowledgmentAssembler(outboxData, message,
                                ackHandler);
                    } else {
                        MessagingData refMessagingData = messagingContext
                                .getMessagingStore().getMessageData(
                                        messagingData.getReferencedMessageId());
                        if (refMessagingData == null) {
                            throw ExceptionManager
                                    .newException(MessageException.class,
                                            "Unable to create acknowledgment for callback, referenced message not found.");
                        }
                        MessageHandler msgHandler = mReg
                                .getMessageHandler(refMessagingData.getType());
                        assembler = new AcknowledgmentAssembler(outboxData,
                                refMessagingData, aReg, msgHandler,
                                appRegulator, ackHandler);
                    }
                    assembler.assemble(timer, TIMEOUT_IN_SEC, TimeUnit.SECONDS,
                            new CompleteListener<Acknowledgment, Exception>() {
                                @Override
                                public void onComplete(
                                        Acknowledgment acknowledgment,
                                        Exception error) {
                                    ackHandler.handleSend(null, acknowledgment,
                                            context, sendException, sendCallback);
                                }
                            });
                } else {
                    // The success branch assembles the server data. Its fallback to the referenced
                    // message's stored data, and the MessageException when nothing is found,
                    // repeat the failure branch.
                    AcknowledgmentAssembler assembler = null;
                    if (message != null) {
                        assembler = new AcknowledgmentAssembler(messagingData,
                                message, ackHandler);
                    } else {
                        MessagingData refMessagingData = messagingContext
                                .getMessagingStore().getMessageData(
                                        messagingData.getReferencedMessageId());
                        if (refMessagingData == null) {
                            throw ExceptionManager
                                    .newException(MessageException.class,
                                            "Unable to create acknowledgment for callback, referenced message not found.");
                        }
                        MessageHandler msgHandler = mReg
                                .getMessageHandler(refMessagingData.getType());
                        assembler = new AcknowledgmentAssembler(messagingData,
                                refMessagingData, aReg, msgHandler,
                                appRegulator, ackHandler);
                    }
                    assembler.assemble(timer, TIMEOUT_IN_SEC, TimeUnit.SECONDS,
                            new CompleteListener<Acknowledgment, Exception>() {
                                @Override
                                public void onComplete(
                                        final Acknowledgment acknowledgment,
                                        Exception exception) {
                                    if (exception == null) {
                                        try {
                                            // cache ack
                                            objectCache.cache(new WeakCacheRef(
                                                    Acknowledgment.class,
                                                    acknowledgment));

                                            // The outbox acknowledgment is rebuilt from the stored
                                            // copy and the delivered acknowledgment's message; it
                                            // stays null when there was no stored copy.
                                            Acknowledgment outboxAcknowledgment = null;
                                            if (outboxData != null) {
                                                outboxAcknowledgment = ackHandler
                                                        .createAcknowledgment(
                                                                outboxData,
                                                                acknowledgment
                                                                        .getMessage());
                                            }
                                            // Here handleSend runs before markCallback, the
                                            // reverse of the message send route, so a throwing
                                            // callback leaves the data unmarked and the request
                                            // still in the map. sendException is always null in
                                            // this branch.
                                            ackHandler.handleSend(
                                                    acknowledgment,
                                                    outboxAcknowledgment,
                                                    context, sendException,
                                                    sendCallback);
                                            messagingContext
                                                    .getMessagingStore()
                                                    .markCallback(
                                                            messagingData,
                                                            messagingEventContext,
                                                            true);
                                            acknowledgmentSendRequestHashMap
                                                    .remove(messagingData
                                                            .getOutboxId());
                                        } catch (Exception e) {
                                            LOGGER.w("Acknowledgment "
                                                    + messagingData
                                                            .getMessageId()
                                                    + "  callback error.", e);
                                        }
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                LOGGER.w("Acknowledgment " + messagingData.getMessageId()
                        + "  creation error.", e);
            }

        }
    }

    /**
     * Answers a MessageQuery from the local store only. The query first receives a fresh event
     * context. The query's own exception is reported with a null list, an empty result is reported
     * at once with an empty list, and any other result is assembled as one batch and reported
     * through the listener. For the type unknown the handler is bypassed and the callback is cast
     * to FindMessagesCallback, so such callers must pass one. Any exception escaping these steps
     * is logged.
     */
    public <T extends Callback> void query(MessageQuery query, final T callback) {
        try {
            MessagingEventContext messagingEventContext = new MessagingEventContext(
                    modvarsManager.getAll());
            query.setMessageEventContext(messagingEventContext);
            MessageException e = query.getException();
            String messageType = query.getMessageType();
            // The handler is looked up before the exception check so every branch can use it; for
            // the type unknown it is fetched but not called.
            final MessageHandler<Message, ?, ?, Callback> queryCallbackHandler = mReg
                    .getMessageHandler(messageType);
            if (e == null) {
                MessagingStore store = messagingContext.getMessagingStore();
                final ArrayList<MessagingData> msgdata = store
                        .getMessageData(query);
                if (msgdata.size() == 0) {
                    try {
                        if (messageType.equals("unknown")) {
                            ((FindMessagesCallback) callback).onFindMessages(
                                    new ArrayList<Message>(),
                                    query.getCallbackContext(), null);
                        } else {
                            queryCallbackHandler.handleQuery(
                                    new ArrayList<Message>(),
                                    query.getCallbackContext(), null, callback);
                        }
                    } catch (Exception ex) {
                        LOGGER.e("Fail to generate a query callback", ex);
                    }
                } else {
                    new MultipleMessageAssembler(msgdata, aReg, mReg,
                            appRegulator).assemble(timer, TIMEOUT_IN_SEC,
                            TimeUnit.SECONDS,
                            new CompleteListener<ArrayList<Message>, Exception>() {

                                @Override
                                public void onComplete(
                                        ArrayList<Message> messages,
                                        Exception exception) {
                                    try {
                                        if (exception == null) {
                                            if (messageType.equals("unknown")) {
                                                ((FindMessagesCallback) callback)
                                                        .onFindMessages(
                                                                messages,
                                                                query.getCallbackContext(),
                                                                null);
                                            } else {
                                                queryCallbackHandler
                                                        .handleQuery(
                                                                messages,
                                                                query.getCallbackContext(),
                                                                null, callback);
                                            }
                                        } else {
                                            // notify the callback when error
                                            // occur
                                            if (messageType.equals("unknown")) {
                                                ((FindMessagesCallback) callback)
                                                        .onFindMessages(
                                                                messages,
                                                                query.getCallbackContext(),
                                                                ExceptionManager
                                                                        .newException(
                                                                                MessageException.class,
                                                                                exception));
                                            } else {
                                                // The handler path reports a failed batch with a
                                                // null list, while the FindMessagesCallback path
                                                // above passes whatever list the assembler returned,
                                                // alongside the wrapped error.
                                                queryCallbackHandler
                                                        .handleQuery(
                                                                null,
                                                                query.getCallbackContext(),
                                                                ExceptionManager
                                                                        .newException(
                                                                                MessageException.class,
                                                                                exception),
                                                                callback);
                                            }
                                        }
                                    } catch (Exception e) {
                                        LOGGER.e(
                                                "Fail to generate a query callback",
                                                e);
                                    }
                                }
                            });
                }
            } else if (messageType.equals("unknown")) {
                // report the query's own exception to the callback
                ((FindMessagesCallback) callback).onFindMessages(null,
                        query.getCallbackContext(),
                        ExceptionManager.newException(
                                MessageException.class, e));
            } else {
                queryCallbackHandler
                        .handleQuery(
                                null,
                                query.getCallbackContext(),
                                ExceptionManager.newException(
                                        MessageException.class, e), callback);
            }
        } catch (Exception e) {
            LOGGER.e(e);
        }
    }

    /**
     * Sends a new message from the current user. The source address comes from the factory
     * registered under the member key m, built against a fresh event context; everything else
     * happens in the private overload. Returns the outbox message, or null when the type has no
     * handler or the send failed before that message was created.
     */
    public <T extends Message, C extends SendMessagingCallback> T sendMessage(
            MessagingDataBuilder dataBuilder, CallbackContext callbackContext,
            GalnofenException sendException, TargetAddress targetAddress)
            throws JSONException {
        AddressFactory srcFact = aReg.get(SYNC_MESSAGES_USERTYPE_MEMBER);
        MessagingEventContext messagingEventContext = new MessagingEventContext(
                modvarsManager.getAll());
        SourceAddress sourceAddress = srcFact
                .createCurrentUserSourceAddress(messagingEventContext);
        MessageSendRequest<T> request = new MessageSendRequest<T>(dataBuilder,
                callbackContext, sendException, sourceAddress, targetAddress);
        return sendMessage(request);

    }

    /**
     * Builds both JSON forms of the message, stores the outbox copy, calls the API and registers
     * the request so the later send route can reuse its CallbackContext. The order matters:
     * addresses are set on the builder before either build call, and the outbox message exists
     * before it is set on the request. The request enters the map only after execute returns, so a
     * call that throws leaves no pending entry.
     */
    private <T extends Message, C extends SendMessagingCallback> T sendMessage(
            MessageSendRequest<T> request) {
        T outboxMessage = null;
        MessageHandler<T, ?, C, ?> handler = mReg.getMessageHandler(request
                .getMessagingDataBuilder().getType());
        // An unregistered type is only logged: no callback is invoked and null is returned.
        if (handler != null) {
            try {

                SourceAddress sourceAddress = request.getSourceAddress();
                TargetAddress targetAddress = request.getTargetAddress();

                // A missing address of either kind aborts the send with a MessageSendException,
                // which the catch below hands to the send callback.
                if (sourceAddress == null || targetAddress == null) {
                    throw ExceptionManager.newException(
                            MessageSendException.class,
                            "Current member not found.");
                }

                // Each address is turned into JSON by the factory registered for its concrete
                // class, so each address class needs its own registered factory.
                AddressFactory srcFact = aReg.getByClass(sourceAddress
                        .getClass());
                JSONObject sourceAddressJson = srcFact
                        .createJsonFromSourceAddress(sourceAddress);

                MessagingDataBuilder messageDataBuilder = request
                        .getMessagingDataBuilder();

                AddressFactory tgtFact = aReg.getByClass(targetAddress
                        .getClass());
                JSONObject targetAddressJson = tgtFact
                        .createJsonFromTargetAddress(targetAddress);

                // update target and source addresses
                messageDataBuilder.setTargetAddress(targetAddressJson);
                messageDataBuilder.setSrcAddress(sourceAddressJson);
                // buildForSendApi produces the payload for the server and buildForOutbox the local
                // copy. The outbox copy is what the store keeps and what the handler turns into
                // the returned message.
                JSONObject messageJson = messageDataBuilder.buildForSendApi();
                MessagingData outboxMessagingData = new MessagingData(
                        messageDataBuilder.buildForOutbox());
                outboxMessage = handler.createMessage(outboxMessagingData,
                        sourceAddress, targetAddress);
                request.setOutboxMessage(outboxMessage);

                messagingContext.getMessagingStore().storeMessageData(
                        outboxMessagingData);
                // handleHistory receives the outbox data after it has been stored.
                handler.handleHistory(outboxMessagingData);
                // send message to the server
                JSONObject params = new JSONObject();
                params.put("message", messageJson);
                JSONObject cargo = new JSONObject();
                CallbackContext.bindToCargo(cargo, request.getCallbackContext());
                params.put("cargo", cargo);
                // createInboxes is added only when the store reports the conversation as new; this
                // is checked after the outbox copy has been stored.
                if (messagingContext.getMessagingStore().isNewConversation(
                        outboxMessagingData)) {
                    params.put("createInboxes", true);
                }
                // ekhoSendMessage is the operation name handed to the API manager together with
                // the message and the cargo; the request's CallbackContext travels in the cargo
                // through bindToCargo.
                apiManager.execute("ekhoSendMessage", params);
                // Keyed by the request's outbox id, the same id the send route later reads with
                // messagingData.getOutboxId().
                messageSendRequestHashMap.put(request.getOutboxId(), request);
            } catch (Exception e) {
                // Any failure in building, storing or calling the API reaches the send callback
                // once, with both messages null and the cause wrapped in a GalnofenException. The
                // return value is the outbox message if it was created before the failure,
                // otherwise null.
                C callback = handler.getSendCallback(null);
                handler.handleSend(null, null, request.getCallbackContext(),
                        ExceptionManager.newException(GalnofenException.class, e),
                        callback);

            }
        } else {
            LOGGER.e("Unsupported message type.");
        }
        return outboxMessage;
    }

    /**
     * Sends an acknowledgment for the given message. The request receives the message, a fresh
     * event context and the address registry, and it supplies the source and target addresses read
     * below. Returns the outbox acknowledgment, or null, in the same cases as the message variant.
     */
    public <A extends Acknowledgment<M>, M extends Message<A>, C extends SendMessagingCallback> A sendAcknowledgement(
            MessagingDataBuilder dataBuilder, M message,
            CallbackContext callbackContext, GalnofenException sendException)
            throws JSONException {
        MessagingEventContext messagingEventContext = new MessagingEventContext(
                modvarsManager.getAll());
        AcknowledgmentSendRequest<M> request = new AcknowledgmentSendRequest<M>(
                dataBuilder, message, messagingEventContext, callbackContext,
                sendException, aReg);
        return sendAcknowledgement(request);
    }

    /**
     * Mirrors the private sendMessage, with these differences. There is no handleHistory call and
     * no createInboxes flag. The API params also carry the related message's data under message,
     * next to the acknowledgment. Failures reach the send callback wrapped by wrapException as a
     * MessageException instead of as a new GalnofenException.
     */
    private <A extends Acknowledgment<M>, M extends Message<A>, C extends SendMessagingCallback> A sendAcknowledgement(
            AcknowledgmentSendRequest<M> request) {
        A outboxAck = null;
        AcknowledgmentHandler<A, M, ?, C> handler = mReg
                .getAcknowledgmentHandler(request.getMessagingDataBuilder()
                        .getType());
        if (handler != null) {
            try {
                SourceAddress sourceAddress = request.getSourceAddress();
                TargetAddress targetAddress = request.getTargetAddress();

                if (sourceAddress == null || targetAddress == null) {
                    throw ExceptionManager.newException(
                            MessageSendException.class,
                            "Current member not found.");
                }

                AddressFactory srcFact = aReg.getByClass(sourceAddress
                        .getClass());
                JSONObject sourceAddressJson = srcFact
                        .createJsonFromSourceAddress(sourceAddress);

                MessagingDataBuilder messageDataBuilder = request
                        .getMessagingDataBuilder();

                AddressFactory tgtFact = aReg.getByClass(targetAddress
                        .getClass());
                JSONObject targetAddressJson = tgtFact
                        .createJsonFromTargetAddress(targetAddress);

                // update target and source addresses
                messageDataBuilder.setTargetAddress(targetAddressJson);
                messageDataBuilder.setSrcAddress(sourceAddressJson);
                JSONObject msgJson = messageDataBuilder.buildForSendApi();
                MessagingData outboxMessagingData = new MessagingData(
                        messageDataBuilder.buildForOutbox());
                // The outbox acknowledgment is created from the outbox data and the related
                // message, then set on the request before anything is stored or sent.
                outboxAck = handler.createAcknowledgment(outboxMessagingData,
                        request.getRelatedMessage());
                request.setOutboxAck(outboxAck);

                messagingContext.getMessagingStore().storeMessageData(
                        outboxMessagingData);
                JSONObject cargo = new JSONObject();
                CallbackContext.bindToCargo(cargo, request.getCallbackContext());

                // send ack to the server
                JSONObject params = new JSONObject();
                params.put("acknowledgment", msgJson);
                params.put("message", request.getRelatedMessage().getData());
                params.put("cargo", cargo);
                apiManager.execute("ekhoSendAcknowledgment", params);
                // Registered under the outbox id only after execute returns, as in sendMessage.
                acknowledgmentSendRequestHashMap.put(request.getOutboxId(),
                        request);
            } catch (Exception e) {
                C callback = handler.getSendCallback(null);
                handler.handleSend(null, null, request.getCallbackContext(),
                        ExceptionManager.wrapException(MessageException.class,
                                e), callback);
            }
        } else {
            LOGGER.e("Unsupported message type.");
        }
        return outboxAck;
    }

    /**
     * A message handler is registered and then asked to repopulateData; acknowledgment handlers
     * below get no such call. Registering does not replay stored data; that happens when a
     * callback is added.
     */
    public void register(MessageHandler<?, ?, ?, ?> handler) {
        mReg.register(handler);
        handler.repopulateData();
    }

    public void register(AcknowledgmentHandler<?, ?, ?, ?> handler) {
        mReg.register(handler);
    }

    /**
     * Factories are found later by key, as in aReg.get with the member key, and by address class
     * through getByClass.
     */
    public void register(AddressFactory factory) {
        aReg.register(factory);
    }

    /**
     * Creates and runs a new SyncMessagesCommand for the given user type against the
     * GalnofenInternal instance; each call builds its own command.
     */
    public void syncMessages(String type) {
        new SyncMessagesCommand(GalnofenInternal.getInstance(), type).execute();
    }

    /**
     * Converts each JSON entry with convertMessageJSON and wraps it in MessagingData. Entries that
     * fail are logged at info level and skipped, so one bad entry does not stop the rest. The
     * result is sorted oldest first: creation timestamps 300, 100, 200 come out as 100, 200, 300.
     * Collections.sort is stable, so equal timestamps keep their array order. The conversion
     * modifies the input array's objects in place.
     */
    protected ArrayList<MessagingData> createSortedMessagingDataArray(
            JSONArray jsonArray) {
        JSONObject msgJson;
        final ArrayList<MessagingData> messagingDataArray = new ArrayList<MessagingData>();
        MessagingData messagingData;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                msgJson = convertMessageJSON(jsonArray.getJSONObject(i),
                        deviceIdentifiers);
                messagingData = new MessagingData(msgJson);
                messagingDataArray.add(messagingData);
            } catch (Exception e) {
                LOGGER.i("Messaging sync fail.", e);
            }
        }

        Collections.sort(messagingDataArray, new Comparator<MessagingData>() {
            @Override
            public int compare(MessagingData a, MessagingData b) {
                // Long.compare avoids the overflow that subtracting two timestamps and casting the
                // difference to int could cause.
                return Long.compare(a.getCreationTs(), b.getCreationTs());
            }
        });

        return messagingDataArray;
    }

    /**
     * Applies one sync result. Unless both a user type and a user id are given, nothing is routed
     * and the token stays unchanged. All messages are routed before any acknowledgment, each group
     * oldest first, and they share one event context. Each route stores history, when enabled,
     * before it starts assembly, so a referenced message from the same batch is already in the
     * store when its acknowledgment looks for it. The sync token is updated last, once routing has
     * been started for every entry.
     */
    public void handleSyncMessages(JSONArray messages,
            JSONArray acknowledgments, String userIdType, String userId,
            JSONObject syncToken) {
        if (userIdType == null || userId == null) {
            return;
        }
        ArrayList<MessagingData> msgDataArray = createSortedMessagingDataArray(messages);
        MessagingEventContext ctx = new MessagingEventContext(
                modvarsManager.getAll());
        for (MessagingData messagingData : msgDataArray) {
            LOGGER.d("synching message id " + messagingData.getMessageId());
            routeMessagingData(messagingData, ctx);
        }
        ArrayList<MessagingData> ackDataArray = createSortedMessagingDataArray(acknowledgments);
        for (MessagingData messagingData : ackDataArray) {
            routeMessagingData(messagingData, ctx);
        }
        if (syncToken != null) {
            messagingContext.getMessagingStore().updateSyncToken(userIdType,
                    userId, syncToken);
        }
    }

    /**
     * Replays stored messages of the handler's type that the store reports as still needing a
     * callback. The store hands the listener one page of CALLBACKCHUNK entries at a time. The
     * it.next() at the end requests the first page, and each listener call schedules the next page
     * a second later while hasNext holds. An exception within a page logs a warning and stops the
     * paging.
     */
    private void onMessageCallbackAdded(
            final MessageHandler msgHandler,
            final ReceiveMessagingCallback receiveMessagingCallback,
            final SendMessagingCallback sendMessagingCallback,
            final MessagingEventContext messagingEventContext) {
        final String type = msgHandler.getType();
        MessagingStore.MessagingDataListenableIterator it = messagingContext
                .getMessagingStore().findRequiredCallbackMessages(type,
                        messagingEventContext, CALLBACKCHUNK,
                        new CompleteListener<ArrayList<MessagingData>, MessagingStore.MessagingDataListenableIterator>() {

                            @Override
                            public void onComplete(
                                    ArrayList<MessagingData> messages,
                                    final MessagingStore.MessagingDataListenableIterator it) {

                                try {
                                    for (MessagingData md : messages) {
                                        // Acknowledgments share their message type's code.
                                        if (md.isAcknowledgment()) {
                                            continue;
                                        }
                                        // Outgoing data goes to the send callback when it is no
                                        // longer in the outbox or has a stored send exception;
                                        // outgoing data still in the outbox with no exception is
                                        // skipped. Incoming data reaches the receive callback only
                                        // when it is not in the outbox. Each direction also needs
                                        // its callback to be non-null.
                                        boolean isOutbox = md.isInOutbox();
                                        if (messagingEventContext
                                                .isOutGoing(md)) {
                                            GalnofenException exception = messagingContext
                                                    .getMessagingStore()
                                                    .getOutboxException(
                                                            md.getOutboxId());
                                            if ((!isOutbox || exception != null)
                                                    && sendMessagingCallback != null) {
                                                routeMessageSend(
                                                        messagingEventContext,
                                                        md, exception,
                                                        sendMessagingCallback);
                                            }
                                        } else if (receiveMessagingCallback != null
                                                && !isOutbox) {
                                            routeMessageReceive(
                                                    messagingEventContext, md,
                                                    receiveMessagingCallback);
                                        }
                                    }
                                    if (it.hasNext()) {
                                        // The next page is requested later on the shared timer
                                        // instead of within this call, after every entry of the
                                        // current page has been routed.
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                it.next();
                                            }
                                        }, 1000);
                                    }
                                } catch (Exception e) {
                                    LOGGER.w("Stop iterating");
                                }
                            }
                        });
        // The listener is already attached when this first next() runs, so the first page is
        // delivered to it.
        it.next();
    }

    /**
     * Replays stored acknowledgments of the handler's type with the same paging and the same
     * outbox and exception rules as onMessageCallbackAdded, routing each through the
     * acknowledgment send or receive route. For each page it also collects the referenced message
     * data and assembles those messages as one batch, mapping each message back to its
     * acknowledgment by referenced id.
     */
    private void onAcknowledgmentCallbackAdded(
            final AcknowledgmentHandler ackHandler,
            final ReceiveMessagingCallback receiveMessagingCallback,
            final SendMessagingCallback sendMessagingCallback,
            final MessagingEventContext messagingEventContext) {
        final String type = ackHandler.getType();
        // One CallbackContext is created per replay and shared by every acknowledgment that the
        // batch listener below passes to handleSend.
        final CallbackContext callbackContext = new CallbackContext();
        MessagingStore.MessagingDataListenableIterator it = messagingContext
                .getMessagingStore().findRequiredCallbackMessages(type,
                        messagingEventContext, CALLBACKCHUNK,
                        new CompleteListener<ArrayList<MessagingData>, MessagingStore.MessagingDataListenableIterator>() {

                            @Override
                            public void onComplete(
                                    ArrayList<MessagingData> messages,
                                    final MessagingStore.MessagingDataListenableIterator it) {

                                try {
                                    // Keyed by referenced message id. If two acknowledgments on
                                    // one page reference the same message, the later one replaces
                                    // the earlier in the map, while the list gets that message's
                                    // stored data twice.
                                    HashMap<String, MessagingData> referenceMessageIdMap = new HashMap<String, MessagingData>();
                                    ArrayList<MessagingData> referenceMessagingData = new ArrayList<MessagingData>();
                                    for (MessagingData md : messages) {
                                        if (!md.isAcknowledgment()) {
                                            continue;
                                        }
                                        final String refId = md
                                                .getReferencedMessageId();
                                        referenceMessageIdMap.put(refId, md);
                                        referenceMessagingData
                                                .add(messagingContext
                                                        .getMessagingStore()
                                                        .getMessageData(refId));
                                        boolean isOutbox = md.isInOutbox();
                                        if (messagingEventContext
                                                .isOutGoing(md)) {
                                            GalnofenException exception = messagingContext
                                                    .getMessagingStore()
                                                    .getOutboxException(
                                                            md.getOutboxId());
                                            if ((!isOutbox || exception != null)
                                                    && sendMessagingCallback != null) {
                                                routeAcknowledgmentSend(
                                                        messagingEventContext,
                                                        md, exception,
                                                        sendMessagingCallback);
                                            }
                                        } else if (receiveMessagingCallback != null
                                                && !isOutbox) {
                                            routeAcknowledgmentReceive(
                                                    messagingEventContext, md,
                                                    receiveMessagingCallback);
                                        }
                                    }
                                    // As in the message replay, the next page is scheduled before
                                    // this page's referenced messages are assembled.
                                    if (it.hasNext()) {
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                it.next();
                                            }
                                        }, 1000);
                                    }
                                    new MultipleMessageAssembler(
                                            referenceMessagingData, aReg, mReg,
                                            appRegulator).assemble(timer,
                                            TIMEOUT_IN_SEC, TimeUnit.SECONDS,
                                            new CompleteListener<ArrayList<Message>, Exception>() {

                                                @Override
                                                public void onComplete(
                                                        ArrayList<Message> messageList,
                                                        Exception ex) {
                                                    if (ex != null) {
                                                        for (Message message : messageList) {
                                                            // Each assembled message is matched back to its
                                                            // acknowledgment data through its message id; a
                                                            // message with no matching entry is skipped.
                                                            MessagingData ackData = referenceMessageIdMap
                                                                    .get(message
                                                                            .getMessageId());
                                                            if (ackData != null) {
                                                                try {
                                                                    Acknowledgment ack = ackHandler
                                                                            .createAcknowledgment(
                                                                                    ackData,
                                                                                    message);
                                                                    // isForInstall picks the direction. Data for this
                                                                    // install goes to handleReceive and is marked with
                                                                    // false; anything else goes to handleSend with the
                                                                    // shared context and is marked with true.
                                                                    if (messagingEventContext
                                                                            .isForInstall(ackData)) {
                                                                        ackHandler
                                                                                .handleReceive(
                                                                                        ack,
                                                                                        receiveMessagingCallback);
                                                                        messagingContext
                                                                                .getMessagingStore()
                                                                                .markCallback(
                                                                                        ackData,
                                                                                        messagingEventContext,
                                                                                        false);
                                                                    } else {
                                                                        ackHandler
                                                                                .handleSend(
                                                                                        ack,
                                                                                        null,
                                                                                        callbackContext,
                                                                                        null,
                                                                                        sendMessagingCallback);
                                                                        messagingContext
                                                                                .getMessagingStore()
                                                                                .markCallback(
                                                                                        ackData,
                                                                                        messagingEventContext,
                                                                                        true);
                                                                    }
                                                                } catch (Exception e) {
                                                                    LOGGER.w(
                                                                            "Failed to resend acknowledgment",
                                                                            e);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                } catch (Exception e) {
                                    LOGGER.w("Stop iterating");
                                }
                            }
                        });
        it.next();
    }

    /**
     * Runs when a callback is added; it builds a fresh event context from the current modvars and
     * delegates to the overload below.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCallbackAdd(Callback callback) {
        MessagingEventContext messagingEventContext = new MessagingEventContext(
                modvarsManager.getAll());
        onCallbackAdd(callback, messagingEventContext);
    }

    /**
     * Only callbacks that implement ReceiveMessagingCallback or SendMessagingCallback are
     * considered. Message handlers are tested first, then acknowledgment handlers, each against
     * its own receive and send callback classes. A handler matched in neither role is skipped, and
     * every matching handler gets its own replay. A callback implementing both interfaces can fill
     * both roles for one handler, and that replay then covers outgoing and incoming data together.
     */
    protected void onCallbackAdd(Callback callback,
            MessagingEventContext messagingEventContext) {
        boolean isRec = callback instanceof ReceiveMessagingCallback;
        boolean isSend = callback instanceof SendMessagingCallback;

        if (isRec || isSend) {
            for (MessageHandler messageHandler : mReg.getMessageHandlers()) {
                ReceiveMessagingCallback rcb = null;
                SendMessagingCallback scb = null;
                // Each role is set only when the callback is an instance of the handler's class
                // for that role, so rcb or scb stays null for a role the handler does not take.
                if (isRec
                        && messageHandler
                                .getReceiveCallbackClass()
                                .isInstance(callback)) {
                    rcb = (ReceiveMessagingCallback) callback;
                }
                if (isSend
                        && messageHandler.getSendCallbackClass().isInstance(
                                callback)) {
                    scb = (SendMessagingCallback) callback;
                }
                if (rcb == null && scb == null) {
                    continue;
                }
                onMessageCallbackAdded(messageHandler, rcb, scb,
                        messagingEventContext);
            }

            for (AcknowledgmentHandler ackHandler : mReg
                    .getAcknowledgmentHandlers()) {
                ReceiveMessagingCallback rcb = null;
                SendMessagingCallback scb = null;
                if (isRec
                        && ackHandler
                                .getReceiveCallbackClass()
                                .isInstance(callback)) {
                    rcb = (ReceiveMessagingCallback) callback;
                }
                if (isSend
                        && ackHandler.getSendCallbackClass().isInstance(
                                callback)) {
                    scb = (SendMessagingCallback) callback;
                }
                if (rcb == null && scb == null) {
                    continue;
                }
                onAcknowledgmentCallbackAdded(ackHandler, rcb, scb,
                        messagingEventContext);

            }
        }
    }

    @Override
    public void onCallbackRemove(Callback callback) {
    }

    /**
     * Syncs for the member user type, the same call made when the network comes online.
     */
    public void syncMessages() {
        syncMessages(SYNC_MESSAGES_USERTYPE_MEMBER);
    }

    @Override
    public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
        // A sync runs only when the network is online and GalnofenInternal reports ready. Going
        // offline does nothing.
        if (networkStatus.isOnline() && GalnofenInternal.isReady()) {
            syncMessages(SYNC_MESSAGES_USERTYPE_MEMBER);
        }
    }

    /**
     * Pending message sends, keyed by outbox id. sendMessage adds an entry after a successful API
     * call, routeMessageSend reads it for its CallbackContext and processing state, and the entry
     * is removed once the success callback returns. Although declared last, this initializer runs
     * before the constructor body, like any field initializer, so the map exists before any method
     * can be called.
     */
    private final HashMap<String, MessageSendRequest<?>> messageSendRequestHashMap = new HashMap<String, MessageSendRequest<?>>();
    /**
     * Same role for acknowledgment sends: sendAcknowledgement adds the entry,
     * routeAcknowledgmentSend reads the context and the related message from it, and the entry is
     * removed after the success callback and its mark.
     */
    private final HashMap<String, AcknowledgmentSendRequest<?>> acknowledgmentSendRequestHashMap = new HashMap<String, AcknowledgmentSendRequest<?>>();
}
