/*
 * Describes one API call for the Command base class. getApi names the "findOneApp" endpoint,
 * getParams sends the app id, getResult builds an App from the reply's "app" object, and onResult
 * hands that App, the context and any exception to the FindOneAppCallback.
 */
package galnofen.android.impl.app;

import galnofen.android.App;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.Command;
import galnofen.android.impl.GalnofenInternal;

import org.json.JSONObject;

/**
 * Asks the API for one App by its id ("findOneApp").
 */
public class FindOneAppCommand extends Command<FindOneAppCommand, FindOneAppCallback, App> {

    private final String appId;

    public FindOneAppCommand(GalnofenInternal galnofen, String appId) {
        super(galnofen, FindOneAppCallback.class);
        this.appId = appId;
    }

    @Override
    protected String getApi() {
        return "findOneApp";
    }

    @Override
    protected JSONObject getParams() throws Exception {
        JSONObject params = new JSONObject();
        params.put("appId", appId);
        return params;
    }

    @Override
    protected App getResult(JSONObject result) throws Exception {
        // getJSONObject throws when the reply has no "app" object, so such a reply fails here.
        return new App(result.getJSONObject("app"));
    }

    @Override
    protected void onResult(FindOneAppCallback callback, App result, CallbackContext callbackContext,
            GalnofenException exception) {
        callback.onFindOneApp(result, callbackContext, exception);
    }
}
