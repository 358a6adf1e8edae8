/*
 * Keeps callbacks per channel in a CallbackContainer and returns proxies of a callback interface,
 * built by DefaultProxyInvocationHandler, that target the callbacks on the requested channels plus
 * an optional inline callback. Every callback entering the container or a proxy is first wrapped
 * by wrapCallbackIfNeeded. Adding, removing or replacing on a channel list that includes the
 * default or system channel also fires CallbackChangeCallback lifecycle events through a proxy
 * over all channels holding that interface. A separate keyed storage parks single callbacks, which
 * are taken back out by Key or by a JSON cargo.
 */
package galnofen.android.impl.callback;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import galnofen.android.Callback;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.proxy.CallbackBufferHandler;
import galnofen.android.impl.callback.proxy.CallbackProxy;
import galnofen.android.impl.callback.proxy.DefaultProxyInvocationHandler;
import galnofen.android.impl.callback.proxy.InMemoryCallbackBufferHandler;
import galnofen.android.impl.callback.proxy.InvocationManager;
import galnofen.android.impl.callback.reference.CallbackReference;
import galnofen.android.impl.callback.reference.StrongCallbackReference;
import galnofen.android.impl.callback.reference.WeakCallbackReference;
import galnofen.android.impl.callback.storage.Key;
import galnofen.android.impl.callback.storage.Storage;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.lang.ClassUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback Center. Registers callbacks on channels and hands out proxies of a
 * callback interface that dispatch to the callbacks of the requested channels.
 *
 */
public class CallbackCenter {

	private static final Logger LOGGER = new Logger(CallbackCenter.class);

	/**
	 * Holds callbacks parked by storeCallback under the returned Key; getCallback(Class, Key)
	 * takes them out through getAndFreeStorage.
	 */
	private final Storage<Callback> storage = new Storage<Callback>("cb");

	private final CallbackContainer container;
	private final ChannelManager channelManager;
	private final ObjectCache objectCache;
	/**
	 * These lists are built once in the constructor; the containsAll tests below compare caller
	 * lists against the default and system lists.
	 */
	private final ArrayList<Channel> defaultChannel;
	private final ArrayList<Channel> systemChannel;
	private final ArrayList<Channel> systemAndDefaultChannel;
	private final ClassLoader classLoader;
	private final InvocationManager invocationManager;

	public CallbackCenter(final Context context,
			final CallbackContainer container,
			final ChannelManager channelManager,
			final InvocationManager invocationManager,
			final ObjectCache objectCache) {
		this.container = container;
		this.channelManager = channelManager;
		this.objectCache = objectCache;
		defaultChannel = new ArrayList<Channel>();
		defaultChannel.add(channelManager.getDefaultChannel());
		systemChannel = new ArrayList<Channel>();
		systemChannel.add(channelManager.getSystemChannel());
		// The system channel comes before the default one in this combined list, which is what
		// proxies and removeCallbacks receive.
		systemAndDefaultChannel = new ArrayList<Channel>();
		systemAndDefaultChannel.add(channelManager.getSystemChannel());
		systemAndDefaultChannel.add(channelManager.getDefaultChannel());
		// Proxies and reference wrappers are created with the context's class loader.
		classLoader = context.getClassLoader();
		this.invocationManager = invocationManager;
	}

	public CallbackCenter(final Context context) {
		this(context, new CallbackContainer(), new ChannelManager(),
				new InvocationManager(), new ObjectCache());
	}

	public CallbackCenter(final Context context,
			final CallbackContainer container,
			final ChannelManager channelManager, final ObjectCache objectCache) {
		this(context, container, channelManager, new InvocationManager(),
				objectCache);
	}

	public void registerInMemoryCallbackBufferHandler(
			final Class<? extends Callback> callbackClass) {
		registerCallbackBufferHandler(new InMemoryCallbackBufferHandler(
				callbackClass));
	}

	public void registerCallbackBufferHandler(
			final CallbackBufferHandler callbackBufferHandler) {
		invocationManager.registerCallbackBufferHandler(callbackBufferHandler);
	}

	/**
	 * ObjectCache.registerCacheKey succeeds only when the class has a public method annotated with
	 * ObjectCacheKey; its boolean result is dropped here, so such a class is silently not
	 * monitored.
	 */
	public void monitorArg(final Class<?> argClass) {
		objectCache.registerCacheKey(argClass);
	}

	public void unMonitorArg(final Class<?> argClass) {
		objectCache.unregisterCacheKey(argClass);
	}

	// Public use to register
	public void addCallback(final Callback callback) {
		addCallback(callback, defaultChannel);
	}

	public void addCallbackToSystemChannel(final Callback callback) {
		addCallback(callback, systemChannel);
	}

	public void addCallback(final Callback callback,
			final String... channelName) {
		addCallback(callback, channelManager.getChannels(channelName));
	}

	public void addCallback(final Callback callback,
			final Channel... channelArgs) {
		addCallback(callback, Arrays.asList(channelArgs));
	}

	public void addCallback(final Callback callback, final List<Channel> channel) {
		// The container gets the wrapped reference, while lifecycle listeners receive the original
		// callback object.
		final Callback refCallback = wrapCallbackIfNeeded(callback);
		container.addCallback(refCallback, channel);
		// Notification happens only when the list holds the default or system channel; for example
		// [default, custom] notifies, while [custom] alone does not.
		if (channel.containsAll(defaultChannel)
				|| channel.containsAll(systemChannel)) {
			getCallbackOnAllChannelForCallbackLifeCycle(callback)
					.onCallbackAdd(callback);
		}
	}

	public <T extends Callback> T getCallbackByCargo(final Class<T> cl,
			final JSONObject cargo) {
		T callback = null;
		try {
			// The key is derived from the cargo and this center's storage name; if the cargo
			// yields no key, the failure is logged and null is returned.
			final Key key = new Key(cargo, getStorageName());
			callback = getCallback(cl, key);
		} catch (final JSONException e) {
			LOGGER.e("cannot get callback storage key");
		}
		return callback;
	}

	/**
	 * Builds a CallbackChangeCallback proxy over every channel that holds such listeners, with the
	 * InvocationManager passed as the inline callback. A callback that is itself a
	 * CallbackChangeCallback goes into the opt-out list, so it is excluded from the proxy
	 * announcing its own addition or removal.
	 */
	private CallbackChangeCallback getCallbackOnAllChannelForCallbackLifeCycle(
			final Callback optOut) {
		final ArrayList<CallbackChangeCallback> optOutList = new ArrayList<CallbackChangeCallback>();
		if (optOut instanceof CallbackChangeCallback) {
			optOutList.add((CallbackChangeCallback) optOut);
		}
		return getCallback(
				CallbackChangeCallback.class,
				container
						.getAllChannelsForInterface(CallbackChangeCallback.class),
				invocationManager, optOutList);
	}

	public <T extends Callback> T getCallbackOnSystemChannel(
			final Class<T> interfaze) {
		return getCallback(interfaze, systemChannel, null, new ArrayList<T>());
	}

	public <T extends Callback> T getCallbackOnSystemAndDefaultChannel(
			final Class<T> interfaze, final T inlineCallback) {
		return getCallback(interfaze, systemAndDefaultChannel, inlineCallback,
				new ArrayList<T>());
	}

	public <T extends Callback> T getCallbackOnSystemAndDefaultChannel(
			final Class<T> interfaze) {
		return getCallback(interfaze, systemAndDefaultChannel, null,
				new ArrayList<T>());
	}

	private <T extends Callback> T getCallbackOnAllChannel(
			final Class<T> interfaze, final List<T> optOutCallbacks) {
		return getCallback(interfaze,
				container.getAllChannelsForInterface(interfaze), null,
				optOutCallbacks);
	}

	public <T extends Callback> T getCallback(final Class<T> interfaze) {
		return getCallbackOnAllChannel(interfaze, new ArrayList<T>());
	}

	public <T extends Callback> T getCallback(final Class<T> interfaze,
			final T inlineCallback, final boolean alsoInvokeCallbackCenter) {
		// With true, the proxy covers all channels holding the interface plus the inline callback;
		// with false, a null channel list is passed alongside the inline callback.
		if (alsoInvokeCallbackCenter) {
			return getCallback(interfaze,
					container.getAllChannelsForInterface(interfaze),
					inlineCallback, new ArrayList<T>());
		} else {
			return getCallback(interfaze, null, inlineCallback,
					new ArrayList<T>());
		}
	}

	public <T extends Callback> T getCallback(final Class<T> interfaze,
			final Channel... channel) {
		return getCallback(interfaze, Arrays.asList(channel), null,
				new ArrayList<T>());
	}

	public <T extends Callback> T getCallback(final Class<T> interfaze,
			final T inlineCallback, final Channel... channels) {
		final List<Channel> channelList = Arrays.asList(channels);
		return getCallback(interfaze, channelList, inlineCallback,
				new ArrayList<T>());
	}

	public <T extends Callback> T getCallbackOnDefaultAndSystemChannel(
			final Class<T> interfaze, final T inlineCallback,
			boolean alsoInvokeCallbackCenter) {
		final T storeCb;
		if (alsoInvokeCallbackCenter) {
			storeCb = getCallback(interfaze, systemAndDefaultChannel,
					inlineCallback, new ArrayList<T>());
		} else {
			// With false, the inline callback is returned exactly as given: not wrapped, not
			// proxied, and possibly null.
			storeCb = inlineCallback;
		}
		return storeCb;
	}

	public <T extends Callback> T getCallback(final Class<T> classz,
			final List<Channel> channels, final T inlineCallback,
			final List<T> optOutCallbacks) {
		try {
			// The inline callback is wrapped like registered ones. Failures building the handler
			// or proxy are logged and give null, so callers get null rather than an exception.
			final T inlineCallbackRef = wrapCallbackIfNeeded(inlineCallback);
			final DefaultProxyInvocationHandler<T> inv = new DefaultProxyInvocationHandler<T>(
					classz, invocationManager, container, objectCache,
					channels, inlineCallbackRef, optOutCallbacks);
			return inv.getProxy(classLoader);
		} catch (final Exception e) {
			LOGGER.e(e);
		}
		return null;
	}

	public <T extends Callback> Key storeCallback(final T callback) {
		return storage.put(callback);
	}

	public String getStorageName() {
		return storage.getName();
	}

	public <T extends Callback> T getCallback(final Class<T> cl, final Key key) {
		T callback = null;
		try {
			// Any Throwable from retrieval is logged and null is returned. The cast to T is
			// unchecked, so a type mismatch surfaces only where the caller uses the result.
			callback = (T) storage.getAndFreeStorage(key);
		} catch (final Throwable t) {
			LOGGER.e("Cannot get callback from storage", t);
		}
		return callback;
	}

	public static <T extends Callback> boolean hasCallback(
			final T callbackOrProxy, final Channel channel) {

		try {
			// A proxy answers for the given channel. Any other non-null object counts as present
			// whatever the channel, null counts as absent, and a failure in the proxy query also
			// gives false.
			if (callbackOrProxy instanceof CallbackProxy) {
				return ((CallbackProxy) callbackOrProxy).hasCallback(channel);
			} else if (callbackOrProxy != null) {
				return true;
			}
		} catch (final Exception e) {
			LOGGER.w(e); // just logging the exception. shouldn't caused any
							// impact
		}
		return false;
	}

	public static <T extends Callback> T getInlineCallback(
			final T callbackOrProxy) {
		T t = callbackOrProxy;
		try {
			// Unwraps a proxy to its inline callback. Plain callbacks and null come back
			// unchanged, and on failure the argument itself is returned.
			if (callbackOrProxy instanceof CallbackProxy) {
				t = (T) ((CallbackProxy) callbackOrProxy).getInlineCallback();
			}
		} catch (final Exception e) {
			LOGGER.w(e); // just logging the exception. shouldn't caused any
							// impact
		}
		return t;
	}

	public static List<Class<?>> getCallbackInterfaces(final Callback callback) {
		final List<Class<?>> interfaces = ClassUtil.getAllInterfaces(callback
				.getClass());
		final Iterator<Class<?>> it = interfaces.iterator();
		// Drops each interface that does not extend Callback; for example, a class implementing
		// Runnable and a Callback subtype keeps only the Callback subtype.
		while (it.hasNext()) {
			final Class<?> cl = it.next();
			if (!Callback.class.isAssignableFrom(cl)) {
				it.remove();
			}
		}
		return interfaces;

	}

	// Public query if callback exists in the default channel
	public boolean hasCallback(final Class<? extends Callback> callbackClz) {
		return hasCallback(callbackClz, defaultChannel);
	}

	/**
	 * The parameter shadows the field of the same name, so the list passed in is what gets
	 * queried; an empty result set means no callback.
	 */
	public boolean hasCallback(final Class<? extends Callback> callbackClz,
			final ArrayList<Channel> defaultChannel) {
		final Set<? extends Callback> callbacks = container.getCallback(
				callbackClz, defaultChannel);
		return !callbacks.isEmpty();
	}

	// Public use to remove
	public void removeCallback(final Callback callback) {
		removeCallback(callback, defaultChannel);
	}

	public void removeCallbackOnSystemChannel(final Callback callback) {
		removeCallback(callback, systemChannel);
	}

	public void removeCallback(final Callback callback,
			final String... channelName) {
		removeCallback(callback, channelManager.getChannels(channelName));
	}

	public void removeCallback(final Callback callback,
			final Channel... channels) {
		removeCallback(callback, Arrays.asList(channels));
	}

	public void removeCallback(final Callback callback,
			final List<Channel> channels) {
		// The callback is wrapped the same way as in addCallback before removal; lifecycle
		// listeners get the unwrapped callback.
		final Callback refCb = wrapCallbackIfNeeded(callback);
		container.removeCallback(refCb, channels);
		if (channels.containsAll(defaultChannel)
				|| channels.containsAll(systemChannel)) {
			getCallbackOnAllChannelForCallbackLifeCycle(callback)
					.onCallbackRemove(callback);
		}
	}

	/**
	 * Only the system and default channels are cleared for this class, and no lifecycle events are
	 * sent.
	 */
	public void removeCallbacks(final Class<? extends Callback> cls) {
		container.removeCallbacks(cls, systemAndDefaultChannel);
	}

	// Public use to retrieve the channel manager
	public ChannelManager getChannelManager() {
		return channelManager;
	}

	public Channel getChannel(final String channelName) {
		return channelManager.getChannel(channelName);
	}

	public void setCallback(Callback callback) {
		setCallback(callback, defaultChannel);
	}

	// Remove all callback and add the new callback
	public void setCallback(final Callback callback,
			final Channel... channelArgs) {
		setCallback(callback, Arrays.asList(channelArgs));
	}

	public void setCallback(final Callback callback,
			final String... channelName) {
		setCallback(callback, channelManager.getChannels(channelName));
	}

	public void setCallback(final Callback callback, final List<Channel> channel) {

		final Callback refCb = wrapCallbackIfNeeded(callback);
		// The set returned by the container is reported below as removed callbacks.
		final Set<Callback> callbacks = container.setCallback(refCb, channel);

		// Only notify lifecycle listeners when the default/system channel is affected
		final CallbackChangeCallback cbChangeCb = getCallbackOnAllChannelForCallbackLifeCycle(callback);
		// The addition is announced before each returned callback's removal; the lifecycle proxy
		// above is built even when no event is sent.
		if (channel.containsAll(defaultChannel)
				|| channel.containsAll(systemChannel)) {
			cbChangeCb.onCallbackAdd(callback);
			for (final Callback cbr : callbacks) {
				cbChangeCb.onCallbackRemove(cbr);
			}
		}
	}

	public ObjectCache getObjectCache() {
		return objectCache;
	}

	private <T extends Callback> T wrapCallbackIfNeeded(final T inlineCallback) {
		T refCb = inlineCallback;
		// Null and objects that already implement CallbackReference pass through unchanged, so a
		// reference is never wrapped a second time.
		if (refCb != null && !(refCb instanceof CallbackReference)) {
			// Activity instances get a WeakCallbackReference and every other callback a
			// StrongCallbackReference; each is turned into a reference proxy with the context
			// class loader.
			if (inlineCallback instanceof Activity) {
				final WeakCallbackReference<T> wcr = new WeakCallbackReference<T>(
						inlineCallback);
				refCb = wcr.createReferenceProxy(classLoader);
			} else {
				final StrongCallbackReference<T> scr = new StrongCallbackReference<T>(
						inlineCallback);
				refCb = scr.createReferenceProxy(classLoader);
			}
		}
		return refCb;
	}
}
