/*
 * Bundles the five shared services that init creates once, so parts and commands reach them
 * through one object; Command, for one, takes the callback center and API manager from here. The
 * fields are final and set only in the constructor, so each getter returns the same object for the
 * life of this instance.
 */
package galnofen.android.impl;

import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.services.Store;

/**
 * The shared services that every part of the SDK is built on.
 */
public class GalnofenServices {

    private final GalnofenContext galnofenContext;
    private final ObjectCache objectCache;
    private final CallbackCenter callbackCenter;
    private final ApiManager apiManager;
    private final Store store;

    public GalnofenServices(GalnofenContext galnofenContext, ObjectCache objectCache,
            CallbackCenter callbackCenter, ApiManager apiManager, Store store) {
        this.galnofenContext = galnofenContext;
        this.objectCache = objectCache;
        this.callbackCenter = callbackCenter;
        this.apiManager = apiManager;
        this.store = store;
    }

    public GalnofenContext getGalnofenContext() {
        return galnofenContext;
    }

    public ObjectCache getObjectCache() {
        return objectCache;
    }

    public CallbackCenter getCallbackCenter() {
        return callbackCenter;
    }

    public ApiManager getApiManager() {
        return apiManager;
    }

    public Store getStore() {
        return store;
    }
}
