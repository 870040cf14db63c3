/*
 * Stand-in for the publisher's BI log agent (part of the backend stand-in): takes the batches the
 * SDK posts to <log_agent_url>?tag&timestamp&num&signature, one JSON message a line, checks the
 * count and the signature (MD5 of tag, timestamp and the tag's key) and keeps each message.
 */
package com.caltanix.backend;

import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BiService implements BackendServer.Service {

    public static final String PATH = "/bi/log";
    public static final String APP_TAG = "coloroasis_bi";
    public static final String APP_KEY = "coloroasis_bi_key";

    /** Every accepted message, oldest first, with the tag it came under as "_tag". */
    public final List<JsonObject> messages = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, String> keys = new ConcurrentHashMap<>();

    BiService(BackendServer server) {
        keys.put(APP_TAG, APP_KEY);
        for (BiSingleEventName single : BiSingleEventName.values()) {
            keys.put(single.mtag, single.mkey);
        }
        JsonObject config = new JsonObject();
        config.addProperty("bi_app_tag", APP_TAG);
        config.addProperty("bi_app_key", APP_KEY);
        config.addProperty("data_version", "2.0");
        config.addProperty("log_agent_url", server.url() + PATH.substring(1));
        server.modules.put("bi", config);
    }

    /** The names of the accepted events, oldest first. */
    public List<String> events() {
        List<String> names = new ArrayList<>();
        synchronized (messages) {
            for (JsonObject message : messages) {
                names.add(message.get("event").getAsString());
            }
        }
        return names;
    }

    @Override
    public boolean handle(HttpExchange exchange, BackendServer.Received request, byte[] body) throws Exception {
        if (!request.path.equals(PATH)) {
            return false;
        }
        String tag = request.params.getOrDefault("tag", "");
        String key = keys.get(tag);
        String[] lines = new String(body, StandardCharsets.UTF_8).split("\n");
        JsonObject answer = new JsonObject();
        if (key == null || !md5(tag + request.params.get("timestamp") + key).equals(request.params.get("signature"))) {
            answer.addProperty("status", 0);
            answer.addProperty("msg", "bad signature");
            BackendServer.send(exchange, 401, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (!String.valueOf(lines.length).equals(request.params.get("num"))) {
            answer.addProperty("status", 0);
            answer.addProperty("msg", "num does not match the messages");
            BackendServer.send(exchange, 400, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        for (String line : lines) {
            JsonObject message = JsonParser.parseString(line).getAsJsonObject();
            message.addProperty("_tag", tag);
            messages.add(message);
        }
        answer.addProperty("status", 1);
        answer.addProperty("num", lines.length);
        BackendServer.json(exchange, answer);
        return true;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return hex.toString();
    }
}
