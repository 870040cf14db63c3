/*
 * Stand-in for the publisher's short-link (deeplink) server (part of the backend stand-in): builds
 * a short link for the link config the SDK posts to <deeplink> and keeps it under a new code;
 * <deeplink>/params answers the payload stored for a code; GET s/<code> sends an opened short link
 * on to the app's link, as the link service does. It also puts the marketing module's default
 * config (adapters adjust and thinkinggame), whose Adjust deeplink endpoint is this server.
 */
package com.caltanix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MarketingService implements BackendServer.Service {

    static final String DEEPLINK = "/deeplink";
    static final String PARAMS = DEEPLINK + "/params";
    static final String SHORT = "/s/";
    /** The link the app opens (its deep-link intent filter). */
    static final String APP_LINK = "coloroasis://gametransmit";

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    /** Each built link's config by its code. */
    private final Map<String, Map<String, String>> links = new ConcurrentHashMap<>();

    MarketingService(BackendServer server) {
        this.server = server;
        JsonObject adjust = new JsonObject();
        adjust.addProperty("app_token", "coloroasis_adjust_token");
        adjust.addProperty("first_launch_event_token", "first_open");
        adjust.addProperty("new_user_event_token", "new_user");
        adjust.addProperty("enable", true);
        adjust.addProperty("deeplink", server.url() + DEEPLINK.substring(1));
        JsonObject thinkinggame = new JsonObject();
        thinkinggame.addProperty("ta_app_id", "coloroasis_ta");
        thinkinggame.addProperty("ta_server_url", server.url() + "ta");
        thinkinggame.addProperty("debug", true);
        JsonArray adapters = new JsonArray();
        adapters.add("adjust");
        adapters.add("thinkinggame");
        JsonObject config = new JsonObject();
        config.add("adapters", adapters);
        config.add("adjust", adjust);
        config.add("thinkinggame", thinkinggame);
        server.modules.put("marketing", config);
    }

    @Override
    public boolean handle(HttpExchange exchange, BackendServer.Received request, byte[] body) throws Exception {
        if (request.path.equals(DEEPLINK)) {
            if (server.signed(exchange, request.params, request.headers)) {
                BackendServer.json(exchange, build(request.params));
            }
            return true;
        }
        if (request.path.equals(PARAMS)) {
            if (server.signed(exchange, request.params, request.headers)) {
                BackendServer.json(exchange, payload(request.params.get("code")));
            }
            return true;
        }
        if (request.path.startsWith(SHORT)) {
            Map<String, String> link = links.get(request.path.substring(SHORT.length()));
            if (link == null) {
                BackendServer.send(exchange, 404, "text/plain", "no such link".getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.getResponseHeaders().set("Location", appLink(request.path.substring(SHORT.length()), link));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
            return true;
        }
        return false;
    }

    /** A new code for the posted link config; the short link ends with it. */
    private JsonObject build(Map<String, String> params) {
        for (String required : new String[]{"type", "sender_id", "app_id", "data_version", "game_id"}) {
            if (params.getOrDefault(required, "").isEmpty()) {
                JsonObject refused = new JsonObject();
                refused.addProperty("status", 1003);
                refused.addProperty("msg", "missing " + required);
                return refused;
            }
        }
        String code;
        do {
            StringBuilder letters = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                letters.append((char) ('a' + random.nextInt(26)));
            }
            code = letters.toString();
        } while (links.putIfAbsent(code, new TreeMap<>(params)) != null);
        JsonObject data = new JsonObject();
        data.addProperty("shortlink", server.url() + SHORT.substring(1) + code);
        return BackendServer.ok(data);
    }

    /** The payload of the link with this code. */
    private JsonObject payload(String code) {
        Map<String, String> link = code == null ? null : links.get(code);
        if (link == null) {
            JsonObject data = new JsonObject();
            data.addProperty("msg", "no such short link");
            JsonObject refused = new JsonObject();
            refused.addProperty("status", 0);
            refused.addProperty("error", 404);
            refused.add("data", data);
            return refused;
        }
        JsonObject param = new JsonObject();
        param.addProperty("payload", link.getOrDefault("payload", ""));
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.add("param", param);
        return BackendServer.ok(data);
    }

    /** The app link an opened short link leads to: its type, code, sender and campaign fields. */
    private static String appLink(String code, Map<String, String> link) {
        String type = link.get("type");
        StringBuilder url = new StringBuilder(APP_LINK).append("?cg_type=").append(encode(type))
                .append("&code=").append(code);
        for (String key : new String[]{"sender_id", "scene", "campaign", "adgroup", "creative"}) {
            if (link.containsKey(key)) {
                url.append('&').append(key).append('=').append(encode(link.get(key)));
            }
        }
        return url.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
