/*
 * Part of the stand-in for the publisher's servers: the support and firebase modules' default
 * config, which the config answer hands to every install so that both modules are enabled.
 * Support's rating helper is keyed "rate" (CGSupport loads it as rating/CGRatingHelper) and rates
 * the game's own package; firebase lists no helper, as none ships in this build.
 */
package com.caltanix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

public class SupportService implements BackendServer.Service {

    /** The game's package, the one the manifest names. */
    static final String GAME_PACKAGE = "com.unity3d.player";

    SupportService(BackendServer server) {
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
    public boolean handle(HttpExchange exchange, BackendServer.Received request, byte[] body) {
        return false;
    }
}
