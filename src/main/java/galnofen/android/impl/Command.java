package galnofen.android.impl;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * One API call whose answer goes to a callback. execute() stores the callback in the callback
 * center, binds its key and the CallbackContext into the cargo sent with the call, and on the
 * answer takes the callback back from the cargo and hands it the result or the error.
 *
 * @param <E> the command's own type, returned by the fluent setters
 * @param <C> the callback interface
 * @param <R> the result read from the answer
 */
public abstract class Command<E extends Command, C extends Callback, R> {

    private static final Logger LOGGER = new Logger(Command.class);

    protected final GalnofenInternal galnofen;
    protected final CallbackCenter callbackCenter;
    protected final JSONObject cargo = new JSONObject();
    private final Class<C> callbackClass;
    private C callback;
    private boolean invokeAllCallbacks;
    private CallbackContext callbackContext = new CallbackContext();

    protected Command(GalnofenInternal galnofen, Class<C> callbackClass) {
        this.galnofen = galnofen;
        this.callbackClass = callbackClass;
        this.callbackCenter = galnofen.getGalnofenServices().getCallbackCenter();
    }

    /**
     * The api called, such as "findOneApp".
     */
    protected abstract String getApi();

    /**
     * The params of the call; execute adds the cargo.
     */
    protected abstract JSONObject getParams() throws Exception;

    /**
     * Reads the command's result from the answer of a successful call.
     */
    protected abstract R getResult(JSONObject result) throws Exception;

    /**
     * Hands the result, or the error, to the callback.
     */
    protected abstract void onResult(C callback, R result, CallbackContext callbackContext, GalnofenException exception);

    @SuppressWarnings("unchecked")
    public E setCallback(C callback) {
        this.callback = callback;
        return (E) this;
    }

    public C getCallback() {
        return callback;
    }

    /**
     * With true, the answer also reaches every callback of that interface in the callback center.
     */
    @SuppressWarnings("unchecked")
    public E setInvokeAllCallbacks(boolean invokeAllCallbacks) {
        this.invokeAllCallbacks = invokeAllCallbacks;
        return (E) this;
    }

    public boolean isInvokeAllCallbacks() {
        return invokeAllCallbacks;
    }

    @SuppressWarnings("unchecked")
    public E setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        return (E) this;
    }

    /**
     * Returns at once; the answer arrives on the API thread. A call that cannot be built reaches
     * the callback with its error at once.
     */
    public void execute() {
        final C proxy = callbackCenter.getCallback(callbackClass, callback, invokeAllCallbacks);
        final CallbackContext context = callbackContext;
        try {
            callbackCenter.storeCallback(proxy).bindKeyToCargo(cargo);
            CallbackContext.bindToCargo(cargo, context);
            JSONObject params = getParams();
            params.put("cargo", cargo);
            galnofen.getGalnofenServices().getApiManager().execute(getApi(), params, new ApiManager.Listener() {
                @Override
                public void onComplete(JSONObject params, JSONObject result, GalnofenException exception) {
                    C stored = callbackCenter.getCallbackByCargo(callbackClass, params.optJSONObject("cargo"));
                    R value = null;
                    GalnofenException error = exception;
                    if (error == null) {
                        try {
                            value = getResult(result);
                        } catch (Exception e) {
                            error = ExceptionManager.newException(GalnofenException.class, e);
                        }
                    }
                    if (stored != null) {
                        onResult(stored, value, context, error);
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.w(e);
            onResult(proxy, null, context, ExceptionManager.newException(GalnofenException.class, e));
        }
    }
}
