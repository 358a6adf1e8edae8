/*
 * Starts the SDK and keeps it as one process-wide instance. init creates the shared services,
 * builds each part and stores it in the modules map under its class, registers the messaging
 * handlers and the listeners for send and channel answers, adds the long-lived parts to the system
 * channel and listens for connectivity broadcasts. Other code reaches a part through
 * getInstance().getModule(class). The ready flag is cleared at the start of init and set only once
 * InstallationTracker is in the map, which is the condition InstallReferrerReceiver checks before
 * sending a referrer itself.
 */
package galnofen.android.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.LinkedHashMap;
import java.util.Timer;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.app.AppPersistentStore;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.CallbackContainer;
import galnofen.android.impl.callback.ChannelManager;
import galnofen.android.impl.callback.proxy.InvocationManager;
import galnofen.android.impl.modules.MembershipModule;
import galnofen.android.impl.modules.VirtualItemModule;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.ModvarsManager;
import galnofen.android.messaging.Channel;
import galnofen.android.messaging.impl.ChannelStore;
import galnofen.android.messaging.impl.InstallAddressFactory;
import galnofen.android.messaging.impl.MemberAddressFactory;
import galnofen.android.messaging.impl.MessageManager;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.SystemAddressFactory;
import galnofen.android.messaging.impl.handlers.AlertAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.AlertMessageHandler;
import galnofen.android.messaging.impl.handlers.ChatAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.ChatMessageHandler;
import galnofen.android.messaging.impl.handlers.CommunityActivityAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.CommunityActivityMessageHandler;
import galnofen.android.messaging.impl.handlers.CouponAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.CouponMessageHandler;
import galnofen.android.messaging.impl.handlers.CustomAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.CustomMessageHandler;
import galnofen.android.messaging.impl.handlers.CustomRequestAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.CustomRequestMessageHandler;
import galnofen.android.messaging.impl.handlers.CustomResponseAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.CustomResponseMessageHandler;
import galnofen.android.messaging.impl.handlers.FriendRequestAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.FriendRequestMessageHandler;
import galnofen.android.messaging.impl.handlers.StatusAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.StatusMessageHandler;
import galnofen.android.messaging.impl.handlers.VirtualItemBundleAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.VirtualItemBundleMessageHandler;
import galnofen.android.messaging.impl.regulators.ChannelRegulator;

import org.json.JSONObject;

/**
 * The SDK's one start: init builds every part, joins them and marks the SDK ready.
 */
public class GalnofenInternal {

    /**
     * The SharedPreferences file of the Store; InstallReferrerReceiver writes to it before init.
     */
    public static final String STORE_NAME = "galnofen";

    private static final Logger LOGGER = new Logger(GalnofenInternal.class);

    /**
     * Assigned in init before any part is built, so getInstance can return an instance whose map
     * is still being filled; InstallReferrerReceiver guards its use with isReady.
     */
    private static volatile GalnofenInternal instance;
    /**
     * Volatile so a broadcast receiver on another thread sees the value init wrote; it stays false
     * when init throws before its end.
     */
    private static volatile boolean ready;

    private final GalnofenServices galnofenServices;
    /**
     * Keyed by the exact class given to put, so getModule finds a part only by that class, not by
     * a superclass or interface. Written only inside init, without locking.
     */
    private final LinkedHashMap<Class<?>, Object> modules = new LinkedHashMap<Class<?>, Object>();

    private GalnofenInternal(GalnofenServices galnofenServices) {
        this.galnofenServices = galnofenServices;
    }

    public static GalnofenInternal getInstance() {
        return instance;
    }

    public static boolean isReady() {
        return ready;
    }

    public GalnofenServices getGalnofenServices() {
        return galnofenServices;
    }

    /**
     * Any class that is not one of the SDK's parts throws the "SDK.MODULE" exception.
     */
    public <T> T getModule(Class<T> moduleClass) throws ModuleNotFoundException {
        // A class that init never put, or one looked up while init is still filling the map, gives
        // null here.
        Object module = modules.get(moduleClass);
        if (module == null) {
            throw ExceptionManager.newException("SDK", "MODULE", ModuleNotFoundException.class, moduleClass.getName());
        }
        // The cast cannot fail for entries made by init, since each value is an instance of its
        // key class.
        return moduleClass.cast(module);
    }

    /**
     * Synchronized so two inits cannot interleave. A second call replaces the instance and builds
     * every part again, registering another connectivity receiver on the context; parts of the
     * earlier instance are not reused.
     */
    public static synchronized GalnofenInternal init(Context context, String apiUrl) throws GalnofenException {
        // Cleared before anything else so that, while this call runs, InstallReferrerReceiver only
        // stores its intent and leaves sending to the send at the end of init.
        ready = false;
        GalnofenContext galnofenContext = new GalnofenContext(context);
        ObjectCache objectCache = new ObjectCache();
        // Final because the connectivity receiver below captures it; Command and the message
        // handlers take this same center.
        final CallbackCenter callbackCenter = new CallbackCenter(context, new CallbackContainer(),
                new ChannelManager(), new InvocationManager(), objectCache);
        ApiManager apiManager = new ApiManager(apiUrl);
        Store store = new Store(context, STORE_NAME);
        GalnofenServices services = new GalnofenServices(galnofenContext, objectCache, callbackCenter, apiManager, store);
        GalnofenInternal galnofen = new GalnofenInternal(services);
        // Published before the parts exist, so getInstance returns the new instance even while
        // isReady is still false.
        instance = galnofen;

        galnofen.modules.put(ActivityLifecycleHandler.class, new ActivityLifecycleHandler(services, galnofenContext));
        // Reads the stored install id, or makes and saves one on first run; the same object is
        // handed to MessageManager below.
        DeviceIdentifiers deviceIdentifiers = new DeviceIdentifiers(store);
        ModvarsManager modvarsManager = new ModvarsManager();
        // Puts the install id into the ModvarsManager that the membership module and
        // MessageManager share.
        modvarsManager.put("installId", deviceIdentifiers.getInstallId().getId());
        AppRegulator appRegulator = new AppRegulator(apiManager, objectCache, new AppPersistentStore(store));
        galnofen.modules.put(AppRegulator.class, appRegulator);
        MembershipModule membershipModule = new MembershipModule(objectCache, apiManager, store, modvarsManager, callbackCenter);
        galnofen.modules.put(MembershipModule.class, membershipModule);
        VirtualItemModule virtualItemModule = new VirtualItemModule();
        galnofen.modules.put(VirtualItemModule.class, virtualItemModule);
        // One ChannelStore is shared by the ChannelRegulator and the ekhoFindChannel listener set
        // below.
        ChannelStore channelStore = new ChannelStore(store);
        ChannelRegulator channelRegulator = new ChannelRegulator(apiManager, objectCache, channelStore);
        galnofen.modules.put(ChannelRegulator.class, channelRegulator);
        // Gets the default channel from the callback center and a daemon Timer, which does not
        // keep the process alive.
        MessageManager messageManager = new MessageManager(deviceIdentifiers, objectCache, modvarsManager, store,
                apiManager, new SerializerManager(), appRegulator, new Timer(true),
                callbackCenter.getChannelManager().getDefaultChannel());
        // Registered before MessageManager enters the map and before the API listeners that route
        // send answers to it are set.
        registerMessaging(messageManager, callbackCenter, virtualItemModule);
        galnofen.modules.put(MessageManager.class, messageManager);
        setApiListeners(apiManager, messageManager, channelStore, channelRegulator);

        // These parts hear network status, current member and callback changes on the system channel.
        for (Callback part : new Callback[] { appRegulator, membershipModule.getMemberRegulator(),
                membershipModule.getMemberRegulatorSet(), membershipModule.getCommunityRegulator(),
                channelRegulator, messageManager }) {
            callbackCenter.addCallbackToSystemChannel(part);
        }
        // Each CONNECTIVITY_ACTION broadcast is read again from the ConnectivityManager rather
        // than from the intent's extras.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // No active network, or one that is not connected, counts as offline.
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                // Reaches the parts added to the system channel above as well as callbacks on the
                // default channel.
                callbackCenter.getCallbackOnSystemAndDefaultChannel(UpdateNetworkStatusCallback.class)
                        .onUpdateNetworkStatus(new NetworkStatus(info != null && info.isConnected()));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        InstallationTracker installationTracker = new InstallationTracker(context, store, apiManager);
        galnofen.modules.put(InstallationTracker.class, installationTracker);
        // Set only after InstallationTracker is in the map, since InstallReferrerReceiver calls
        // getModule for it once isReady is true.
        ready = true;
        // Sends any referrer the receiver stored before or during init; ready is already true, so
        // one arriving from now on is sent by the receiver.
        installationTracker.send();
        LOGGER.i("Galnofen SDK ready.");
        return galnofen;
    }

    /**
     * Each acknowledgment handler is built first because the message handler of the same kind
     * takes it; the coupon and bundle handlers also take the VirtualItemModule. The three address
     * factories follow the handlers.
     */
    private static void registerMessaging(MessageManager messageManager, CallbackCenter callbackCenter,
            VirtualItemModule virtualItemModule) {
        MessagingContext messagingContext = messageManager.getMessagingContext();
        AlertAcknowledgmentHandler alert = new AlertAcknowledgmentHandler(callbackCenter);
        ChatAcknowledgmentHandler chat = new ChatAcknowledgmentHandler(callbackCenter);
        CommunityActivityAcknowledgmentHandler communityActivity = new CommunityActivityAcknowledgmentHandler(callbackCenter);
        CouponAcknowledgmentHandler coupon = new CouponAcknowledgmentHandler(callbackCenter);
        CustomAcknowledgmentHandler custom = new CustomAcknowledgmentHandler(callbackCenter);
        CustomRequestAcknowledgmentHandler customRequest = new CustomRequestAcknowledgmentHandler(callbackCenter);
        CustomResponseAcknowledgmentHandler customResponse = new CustomResponseAcknowledgmentHandler(callbackCenter);
        FriendRequestAcknowledgmentHandler friendRequest = new FriendRequestAcknowledgmentHandler(callbackCenter);
        StatusAcknowledgmentHandler status = new StatusAcknowledgmentHandler(callbackCenter);
        VirtualItemBundleAcknowledgmentHandler bundle = new VirtualItemBundleAcknowledgmentHandler(callbackCenter);
        messageManager.register(alert);
        messageManager.register(chat);
        messageManager.register(communityActivity);
        messageManager.register(coupon);
        messageManager.register(custom);
        messageManager.register(customRequest);
        messageManager.register(customResponse);
        messageManager.register(friendRequest);
        messageManager.register(status);
        messageManager.register(bundle);
        messageManager.register(new AlertMessageHandler(messagingContext, callbackCenter, alert));
        messageManager.register(new ChatMessageHandler(messagingContext, callbackCenter, chat));
        messageManager.register(new CommunityActivityMessageHandler(messagingContext, callbackCenter, communityActivity));
        messageManager.register(new CouponMessageHandler(messagingContext, callbackCenter, coupon, virtualItemModule));
        messageManager.register(new CustomMessageHandler(messagingContext, callbackCenter, custom));
        messageManager.register(new CustomRequestMessageHandler(messagingContext, callbackCenter, customRequest));
        messageManager.register(new CustomResponseMessageHandler(messagingContext, callbackCenter, customResponse));
        messageManager.register(new FriendRequestMessageHandler(messagingContext, callbackCenter, friendRequest));
        messageManager.register(new StatusMessageHandler(messagingContext, callbackCenter, status));
        // Takes its arguments in a different order from the other message handlers.
        messageManager.register(new VirtualItemBundleMessageHandler(callbackCenter, virtualItemModule, messagingContext, bundle));
        messageManager.register(new SystemAddressFactory());
        messageManager.register(new InstallAddressFactory());
        messageManager.register(new MemberAddressFactory());
    }

    /**
     * The answers of the sends and of the channel lookups go back to the parts that asked. A
     * failed send is routed with the message that was sent.
     */
    private static void setApiListeners(ApiManager apiManager, final MessageManager messageManager,
            final ChannelStore channelStore, final ChannelRegulator channelRegulator) {
        // post returns an empty object when the answer lacks a result, so result is non-null
        // whenever exception is null, and optJSONObject gives null rather than throwing when
        // message is absent.
        apiManager.setListener("ekhoSendMessage", new ApiManager.Listener() {
            @Override
            public void onComplete(JSONObject params, JSONObject result, GalnofenException exception) {
                messageManager.routeMessageSend(exception == null ? result.optJSONObject("message")
                        : params.optJSONObject("message"), exception);
            }
        });
        // Routed the same way as message sends: the acknowledgment from the result on success, the
        // one in the params on failure.
        apiManager.setListener("ekhoSendAcknowledgment", new ApiManager.Listener() {
            @Override
            public void onComplete(JSONObject params, JSONObject result, GalnofenException exception) {
                messageManager.routeAcknowledgmentSend(exception == null ? result.optJSONObject("acknowledgment")
                        : params.optJSONObject("acknowledgment"), exception);
            }
        });
        apiManager.setListener("ekhoFindChannel", new ApiManager.Listener() {
            @Override
            public void onComplete(JSONObject params, JSONObject result, GalnofenException exception) {
                if (exception != null) {
                    // The channelId comes from the params that were sent, since a failed call has
                    // no result.
                    channelRegulator.reportError(params.optString("channelId"), exception);
                    return;
                }
                try {
                    // getJSONObject throws when the answer has no channel object; the catch below
                    // reports that like a failed call.
                    Channel channel = new Channel(result.getJSONObject("channel"));
                    // Upserted before the regulator is told, so the ChannelStore already holds the
                    // channel when report runs.
                    channelStore.upsertChannel(channel);
                    channelRegulator.report(channel);
                } catch (Exception e) {
                    channelRegulator.reportError(params.optString("channelId"),
                            ExceptionManager.newException(GalnofenException.class, e));
                }
            }
        });
    }
}
