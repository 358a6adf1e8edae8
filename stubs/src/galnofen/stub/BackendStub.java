/*
 * BackendStub: a plain stand-in for the game's backend server, which cannot be had. It is not the
 * real server: one small HTTP server (JDK com.sun.net.httpserver, org.json) that answers every api
 * the SDK calls, from stubs/data.json and from what it was sent, so that the SDK's code can run.
 * Start it alone with: java -cp <classes>:<org.json> galnofen.stub.BackendStub [port]
 */
package galnofen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers {"api", "params"} requests with {"result": {...}} or {"error": "text"}.
 */
public class BackendStub {

    private final JSONObject data;
    private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private final List<JSONObject> acknowledgments = new ArrayList<JSONObject>();
    private long lastTs;
    private int lastId;
    private HttpServer server;

    public BackendStub(File dataFile) throws IOException, JSONException {
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println(new BackendStub(new File("stubs/data.json")).start(port));
    }

    /**
     * Listens on the loopback address (port 0: any free port) and returns the API address.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                try {
                    JSONObject request = new JSONObject(
                            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    JSONObject params = request.optJSONObject("params");
                    JSONObject result = answer(request.getString("api"), params == null ? new JSONObject() : params);
                    answer = new JSONObject().put("result", result).toString();
                } catch (Exception e) {
                    answer = "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The params of each call to that api, oldest first.
     */
    public synchronized List<JSONObject> received(String api) {
        List<JSONObject> calls = received.get(api);
        return calls == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(calls);
    }

    private synchronized JSONObject answer(String api, JSONObject params) throws JSONException {
        if (!received.containsKey(api)) {
            received.put(api, new ArrayList<JSONObject>());
        }
        received.get(api).add(params);
        switch (api) {
        case "findOneApp":
            return find("apps", "app", "appId", params);
        case "findOneMember":
            return find("members", "member", "memberId", params);
        case "findOneCommunity":
            return find("communities", "community", "communityId", params);
        case "ekhoFindChannel":
            return find("channels", "channel", "channelId", params);
        case "ekhoSendMessage":
            return new JSONObject().put("message", keep(messages, params.getJSONObject("message")));
        case "ekhoSendAcknowledgment":
            return new JSONObject().put("acknowledgment",
                    keep(acknowledgments, params.getJSONObject("acknowledgment")));
        case "ekhoSyncMessages":
            return sync(params);
        case "setInstallReferrer":
            return new JSONObject();
        default:
            throw new IllegalArgumentException("Unknown api: " + api);
        }
    }

    private JSONObject find(String table, String name, String idName, JSONObject params) throws JSONException {
        String id = params.optString(idName);
        JSONObject found = data.getJSONObject(table).optJSONObject(id);
        if (found == null) {
            throw new IllegalArgumentException("Unknown " + idName + ": " + id);
        }
        return new JSONObject().put(name, found);
    }

    /**
     * Keeps a copy of the sent item with a server "id" and a strictly increasing "ts".
     */
    private JSONObject keep(List<JSONObject> items, JSONObject sent) throws JSONException {
        JSONObject item = new JSONObject(sent.toString());
        lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
        item.put("id", "s" + (++lastId));
        item.put("ts", lastTs);
        items.add(item);
        return item;
    }

    private JSONObject sync(JSONObject params) throws JSONException {
        String type = params.getString("userIdType");
        String userId = params.getString("userId");
        JSONObject token = params.optJSONObject("syncToken");
        long since = token == null ? 0 : token.optLong("ts");
        JSONArray foundMessages = select(messages, type, userId, since);
        JSONArray foundAcknowledgments = select(acknowledgments, type, userId, since);
        long newest = since;
        for (JSONArray found : new JSONArray[] { foundMessages, foundAcknowledgments }) {
            for (int i = 0; i < found.length(); i++) {
                newest = Math.max(newest, found.getJSONObject(i).getLong("ts"));
            }
        }
        return new JSONObject().put("messages", foundMessages).put("acknowledgments", foundAcknowledgments)
                .put("syncToken", new JSONObject().put("ts", newest));
    }

    private JSONArray select(List<JSONObject> items, String type, String userId, long since) {
        JSONArray found = new JSONArray();
        for (JSONObject item : items) {
            if (item.optLong("ts") > since && (names(item.optJSONObject("src"), type, userId)
                    || names(item.optJSONObject("tgt"), type, userId))) {
                found.put(item);
            }
        }
        return found;
    }

    private static boolean names(JSONObject address, String type, String userId) {
        String idName = "m".equals(type) ? "memberId" : "installId";
        return address != null && type.equals(address.optString("ty")) && userId.equals(address.optString(idName));
    }
}
