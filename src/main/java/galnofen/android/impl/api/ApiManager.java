/*
 * Runs every backend call off the caller's thread, one after another in submission order, and
 * turns both transport and server errors into a GalnofenException handed to a listener. A per-call
 * listener wins over the one registered with setListener for that api name; with neither, failures
 * are only logged and successes dropped. Listeners run on the API thread, and any exception they
 * throw is caught and logged so later calls still run.
 */
package galnofen.android.impl.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * Calls the backend. Each call is queued on one background thread, POSTed as
 * {"api": api, "params": params} to the API address, and its answer, {"result": {...}} or
 * {"error": "text"}, is handed to the call's listener or else to the one set for that api.
 */
public class ApiManager {

    private static final Logger LOGGER = new Logger(ApiManager.class, "API");

    /**
     * Gets the params that were sent, and the result or the error of the call.
     */
    public interface Listener {
        void onComplete(JSONObject params, JSONObject result, GalnofenException exception);
    }

    private final String apiUrl;
    /**
     * Concurrent because setListener may run on other threads while the API thread reads it; a
     * second setListener for the same api replaces the first.
     */
    private final ConcurrentHashMap<String, Listener> listeners = new ConcurrentHashMap<String, Listener>();
    /**
     * A single daemon thread, so calls run one at a time in submission order and never keep the
     * process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "galnofen-api");
            thread.setDaemon(true);
            return thread;
        }
    });

    public ApiManager(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setListener(String api, Listener listener) {
        listeners.put(api, listener);
    }

    public void execute(String api, JSONObject params) {
        execute(api, params, null);
    }

    public void execute(final String api, final JSONObject params, final Listener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                GalnofenException exception = null;
                try {
                    // On success post never returns null, so a listener sees a non-null result
                    // exactly when exception is null.
                    result = post(api, params);
                } catch (GalnofenException e) {
                    exception = e;
                } catch (Exception e) {
                    // Network, HTTP and JSON failures are wrapped, so listeners only ever get a
                    // GalnofenException.
                    exception = ExceptionManager.newException(GalnofenException.class, e);
                }
                Listener target = listener != null ? listener : listeners.get(api);
                if (target == null) {
                    if (exception != null) {
                        LOGGER.w(api + " failed.", exception);
                    }
                    return;
                }
                try {
                    target.onComplete(params, result, exception);
                } catch (Exception e) {
                    LOGGER.w(api + " listener failed.", e);
                }
            }
        });
    }

    private JSONObject post(String api, JSONObject params) throws Exception {
        JSONObject request = new JSONObject();
        request.put("api", api);
        request.put("params", params);
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // Status 400 or higher reads the error stream, so an error body from the server is
            // still parsed; if that stream is null the body stays empty and parsing it throws,
            // reaching the listener as a wrapped exception.
            InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            JSONObject answer = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // An error key makes the call fail even when a result is present too.
            if (answer.has("error")) {
                throw ExceptionManager.newException(GalnofenException.class, answer.getString("error"));
            }
            JSONObject result = answer.optJSONObject("result");
            return result == null ? new JSONObject() : result;
        } finally {
            // Runs on every path, including the throw for an error answer.
            connection.disconnect();
        }
    }
}
