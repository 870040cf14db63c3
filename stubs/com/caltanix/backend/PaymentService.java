/*
 * Stand-in for the publisher's payment server (part of the backend stand-in; a billing service is
 * not rebuilt): keeps the provider orders that the SDK creates (payment/provider_order/), binds an
 * uploaded payload to a stored order (payment/provider_order/service/) and answers an order query
 * (cg_platform/provider_order/<id>/) from what it stored. Each request must carry the game's
 * signature. No order is ever paid here: there is no purchase, so every stored order says
 * "paid": false.
 */
package com.caltanix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PaymentService implements BackendServer.Service {

    private static final String CREATE = "/payment/provider_order/";
    private static final String BIND = "/payment/provider_order/service/";
    private static final String QUERY = "/cg_platform/provider_order/";

    /** Orders by provider order id, as the requests stored them. */
    private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();

    private final BackendServer server;
    private final AtomicLong nextId = new AtomicLong(1000);

    PaymentService(BackendServer server) {
        this.server = server;
        JsonObject config = new JsonObject();
        JsonArray domains = new JsonArray();
        domains.add(server.url());
        config.add("mobile_domain_list", domains);
        // No billing adapter is in this build: the module's server calls run without one.
        config.add("adapters", new JsonArray());
        server.modules.put("payment", config);
    }

    @Override
    public boolean handle(HttpExchange exchange, BackendServer.Received request, byte[] body) throws Exception {
        Map<String, String> params = request.params;
        if (request.path.equals(CREATE)) {
            if (server.signed(exchange, params, request.headers)) {
                BackendServer.json(exchange, create(params));
            }
        } else if (request.path.equals(BIND)) {
            if (server.signed(exchange, params, request.headers)) {
                BackendServer.json(exchange, bind(params));
            }
        } else if (request.path.startsWith(QUERY) && request.path.endsWith("/")
                && request.path.length() > QUERY.length() + 1) {
            if (server.signed(exchange, params, request.headers)) {
                JsonObject order = orders.get(request.path.substring(QUERY.length(), request.path.length() - 1));
                BackendServer.json(exchange, order == null ? refused(404, "no such order") : BackendServer.ok(order.deepCopy()));
            }
        } else {
            return false;
        }
        return true;
    }

    private JsonObject create(Map<String, String> params) {
        for (String required : new String[]{"appid", "uid", "product_id", "currency", "amount"}) {
            if (params.getOrDefault(required, "").isEmpty()) {
                return refused(400, "missing " + required);
            }
        }
        String id = String.valueOf(nextId.incrementAndGet());
        JsonObject order = new JsonObject();
        order.addProperty("provider_order_id", id);
        for (String key : new String[]{"appid", "uid", "product_id", "currency", "amount", "appservid", "through_cargo", "bi_data"}) {
            if (params.containsKey(key)) {
                order.addProperty(key, params.get(key));
            }
        }
        order.addProperty("paid", false);
        orders.put(id, order);
        JsonObject data = new JsonObject();
        data.addProperty("provider_order_id", id);
        return BackendServer.ok(data);
    }

    /** The payload goes to the user's stored order of that product. */
    private JsonObject bind(Map<String, String> params) {
        JsonObject order = orders.get(params.getOrDefault("provider_id", ""));
        if (order == null) {
            return refused(404, "no such order");
        }
        if (!order.get("uid").getAsString().equals(params.get("uid"))
                || !order.get("product_id").getAsString().equals(params.get("product_id"))) {
            return refused(403, "the order is another user's or product's");
        }
        order.addProperty("through_cargo", params.get("through_cargo"));
        if (params.containsKey("appservid")) {
            order.addProperty("appservid", params.get("appservid"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("provider_order_id", order.get("provider_order_id").getAsString());
        return BackendServer.ok(data);
    }

    /** The payment server's refusal: the code under data.error_code, the reason at the top. */
    private static JsonObject refused(int code, String reason) {
        JsonObject data = new JsonObject();
        data.addProperty("error_code", code);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", 0);
        envelope.add("data", data);
        envelope.addProperty("reason", reason);
        return envelope;
    }
}
