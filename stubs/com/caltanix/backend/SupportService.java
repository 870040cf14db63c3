/*
 * Part of the stand-in for the publisher's servers: the support and firebase modules' default
 * config, which the config answer hands to every install so that both modules are enabled, and
 * the device-level service (api/device/level) that the Unity utils wrapper asks. Support's rating
 * helper is keyed "rate" (CGSupport loads it as rating/CGRatingHelper) and rates the game's own
 * package; firebase lists no helper, as none ships in this build. The device level is worked out
 * from the memory the request gives (sysmemory, MB): high from 6 GB, medium from 3 GB, else low.
 */
package com.caltanix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

public class SupportService implements BackendServer.Service {

    /** The game's package, the one the manifest names. */
    static final String GAME_PACKAGE = "com.unity3d.player";

    private final BackendServer server;

    SupportService(BackendServer server) {
        this.server = server;
        JsonObject rate = new JsonObject();
        rate.addProperty("pkgname", GAME_PACKAGE);
        JsonArray supportAdapters = new JsonArray();
        supportAdapters.add("rate");
        JsonObject support = new JsonObject();
        support.add("adapters", supportAdapters);
        support.add("rate", rate);
        server.modules.put("support", support);

        JsonObject firebase = new JsonObject();
        firebase.add("adapters", new JsonArray());
        server.modules.put("firebase", firebase);
    }

    @Override
    public boolean handle(HttpExchange exchange, BackendServer.Received request, byte[] body) throws Exception {
        if (!request.path.equals("/api/device/level")) {
            return false;
        }
        if (!server.signed(exchange, request.params, request.headers)) {
            return true;
        }
        long memory;
        try {
            memory = Long.parseLong(request.params.getOrDefault("sysmemory", ""));
        } catch (NumberFormatException e) {
            JsonObject fail = new JsonObject();
            fail.addProperty("status", 0);
            fail.addProperty("msg", "sysmemory (MB) is required");
            BackendServer.json(exchange, fail);
            return true;
        }
        JsonObject data = new JsonObject();
        data.addProperty("game_name", request.params.get("game_name"));
        data.addProperty("model", request.params.get("model"));
        data.addProperty("level", memory >= 6144 ? "high" : memory >= 3072 ? "medium" : "low");
        BackendServer.json(exchange, BackendServer.ok(data));
        return true;
    }
}
