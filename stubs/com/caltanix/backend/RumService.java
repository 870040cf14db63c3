/*
 * Part of the stand-in for the publisher's servers: the log agent that the RUM module posts to,
 * and the "rum" module's default config, which the config answer hands to every install so that
 * RUM is enabled with its log agent here. A post is POST /log?tag=&timestamp=&num=&signature= with
 * one JSON message a line; it is taken when the tag is one of RUM's (normal, payment, ANR), the
 * signature is md5(tag + timestamp + key) with that tag's key and num is the number of lines.
 * Posts with other tags are left to the other services. Taken messages are kept for tests.
 */
package com.caltanix.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class RumService implements BackendServer.Service {

    /** One message the log agent took, with the tag it was posted under. */
    public static final class Posted {
        public final String tag;
        public final JsonObject message;

        Posted(String tag, JsonObject message) {
            this.tag = tag;
            this.message = message;
        }
    }

    private static final Map<BackendServer, RumService> SERVICES = Collections.synchronizedMap(new WeakHashMap<>());

    private final BackendServer server;
    /** Every message taken, oldest first. */
    public final List<Posted> posted = Collections.synchronizedList(new ArrayList<>());

    RumService(BackendServer server) {
        this.server = server;
        JsonObject rum = new JsonObject();
        rum.addProperty("rum_app_id", "coloroasis-rum");
        rum.addProperty("rum_version", "1.0");
        rum.addProperty("rum_app_tag", "rum_normal");
        rum.addProperty("rum_app_key", UUID.randomUUID().toString());
        rum.addProperty("rum_payment_app_tag", "rum_payment");
        rum.addProperty("rum_payment_app_key", UUID.randomUUID().toString());
        rum.addProperty("trace_anr_enable", true);
        rum.addProperty("rum_anr_app_tag", "rum_anr");
        rum.addProperty("rum_anr_app_key", UUID.randomUUID().toString());
        rum.addProperty("log_agent_url", server.url() + "log");
        server.modules.put("rum", rum);
        SERVICES.put(server, this);
    }

    /** The RUM log agent of a backend stand-in. */
    public static RumService of(BackendServer server) {
        return SERVICES.get(server);
    }

    /** The messages taken for one event name, oldest first. */
    public List<JsonObject> events(String event) {
        List<JsonObject> found = new ArrayList<>();
        synchronized (posted) {
            for (Posted p : posted) {
                if (p.message.has("event") && p.message.get("event").getAsString().equals(event)) {
                    found.add(p.message);
                }
            }
        }
        return found;
    }

    @Override
    public boolean handle(HttpExchange exchange, BackendServer.Received request, byte[] body) throws Exception {
        String tag = request.params.get("tag");
        String key = keyOf(tag);
        if (!request.path.equals("/log") || key == null) {
            return false;
        }
        String expected = md5(tag + request.params.get("timestamp") + key);
        if (!expected.equals(request.params.get("signature"))) {
            refuse(exchange, 401, "bad signature");
            return true;
        }
        String[] lines = new String(body, StandardCharsets.UTF_8).split("\n");
        if (!String.valueOf(lines.length).equals(request.params.get("num"))) {
            refuse(exchange, 400, "num is not the number of messages");
            return true;
        }
        for (String line : lines) {
            posted.add(new Posted(tag, JsonParser.parseString(line).getAsJsonObject()));
        }
        JsonObject data = new JsonObject();
        data.addProperty("num", lines.length);
        BackendServer.json(exchange, BackendServer.ok(data));
        return true;
    }

    /** The key of one of RUM's tags in the current config, else null. */
    private String keyOf(String tag) {
        JsonObject rum = server.modules.get("rum");
        if (tag == null || rum == null) {
            return null;
        }
        for (String kind : new String[] {"rum_app", "rum_payment_app", "rum_anr_app"}) {
            if (rum.has(kind + "_tag") && rum.get(kind + "_tag").getAsString().equals(tag)) {
                return rum.get(kind + "_key").getAsString();
            }
        }
        return null;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format(Locale.ROOT, "%032x", new BigInteger(1, digest));
    }

    private static void refuse(HttpExchange exchange, int status, String msg) throws Exception {
        JsonObject refused = new JsonObject();
        refused.addProperty("status", 0);
        refused.addProperty("error", status);
        refused.addProperty("msg", msg);
        BackendServer.send(exchange, status, "application/json", refused.toString().getBytes(StandardCharsets.UTF_8));
    }
}
