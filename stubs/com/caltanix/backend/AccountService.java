/*
 * Stand-in for the publisher's account servers (passport and CGID), which are not rebuilt here.
 * The passport answers POST /passport/client_api.php and /passport/server_api.php by the form's
 * "method", the CGID server POST /cgid/api/...; every request must carry the game's signature
 * over its form fields. Accounts (by guest guid, email, mobile or social platform id), sessions,
 * SMS codes, captcha tokens and removal states live in memory, made by earlier requests. A
 * social platform's token can't be checked here, so it is taken as given. SMS codes are kept
 * in smsCodes (mobile to code) instead of being sent.
 */
package com.caltanix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

public class AccountService implements BackendServer.Service {

    /** One passport account. */
    public static final class Account {
        public final String fpid;
        public final long createdTs = System.currentTimeMillis() / 1000;
        public String guid;
        public String email;
        public String mobile;
        public String csc;
        public String password;
        /** Platform code to the platform's user id, nickname and last access token. */
        public final Map<String, String[]> social = new LinkedHashMap<>();
        /** Removal state: 2 normal, 0 removing. */
        public int removeGeneral = 2;
        public int removeCode = 0;

        Account(String fpid) {
            this.fpid = fpid;
        }
    }

    private static final int SESSION_SECONDS = 30 * 24 * 3600;

    private final BackendServer server;
    private int nextFpid = 100001;
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Session key to fpid. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** "csc mobile" to the last SMS code sent there. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Captcha token to "csc mobile". */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public AccountService(BackendServer server) {
        this.server = server;
        JsonObject config = new JsonObject();
        config.addProperty("passport_client_new_api_endpoint", server.url() + "passport");
        config.addProperty("enable_check_session", true);
        config.addProperty("cgid_resource_url", server.url() + "web/cgid");
        config.addProperty("cgid_sever_url", server.url() + "cgid");
        server.modules.put("account", config);
        // The account module signs in with social platforms through the social module.
        server.modules.put("social", new JsonObject());
    }

    @Override
    public boolean handle(HttpExchange exchange, BackendServer.Received request, byte[] body) throws Exception {
        if (!request.path.startsWith("/passport/") && !request.path.startsWith("/cgid/")) {
            return false;
        }
        Map<String, String> form = new TreeMap<>();
        BackendServer.parseForm(new String(body, StandardCharsets.UTF_8), form);
        if (!server.signed(exchange, form, request.headers)) {
            return true;
        }
        JsonObject answer;
        synchronized (this) {
            if (request.path.startsWith("/cgid/")) {
                answer = cgid(request.path.substring("/cgid".length()), form);
            } else {
                answer = passport(form.getOrDefault("method", ""), form);
            }
        }
        BackendServer.json(exchange, answer);
        return true;
    }

    private JsonObject passport(String method, Map<String, String> form) {
        Account account;
        switch (method) {
            case "express_signin": {
                String guid = form.getOrDefault("guid", "");
                account = find(a -> guid.equals(a.guid));
                boolean isNew = account == null;
                if (isNew) {
                    account = create();
                    account.guid = guid;
                }
                return login(account, isNew);
            }
            case "signin":
                if (form.containsKey("email")) {
                    account = find(a -> form.get("email").equalsIgnoreCase(a.email));
                    if (account == null || !form.get("password").equals(account.password)) {
                        return error(1201, "wrong email or password");
                    }
                    return login(account, false);
                }
                account = find(a -> form.get("mobile").equals(a.mobile) && form.get("csc").equals(a.csc));
                if (account == null || !(form.get("password").equals(account.password)
                        || form.get("password").equals(smsCodes.get(form.get("csc") + " " + form.get("mobile"))))) {
                    return error(1202, "wrong mobile or password");
                }
                return login(account, false);
            case "signup": {
                Account bound = form.containsKey("fpid") ? accounts.get(form.get("fpid")) : null;
                if (form.containsKey("email")) {
                    if (find(a -> form.get("email").equalsIgnoreCase(a.email)) != null) {
                        return error(1203, "email already registered");
                    }
                    account = bound != null ? bound : create();
                    account.email = form.get("email");
                } else {
                    String phone = form.get("csc") + " " + form.get("mobile");
                    if (!phone.equals(tokens.remove(form.getOrDefault("token", "")))) {
                        return error(1204, "invalid token");
                    }
                    if (find(a -> form.get("mobile").equals(a.mobile) && form.get("csc").equals(a.csc)) != null) {
                        return error(1205, "mobile already registered");
                    }
                    account = bound != null ? bound : create();
                    account.mobile = form.get("mobile");
                    account.csc = form.get("csc");
                }
                account.password = form.get("password");
                return login(account, bound == null);
            }
            case "login_with_sns": {
                String[] platform = form.getOrDefault("platform_id", "").split(":", 2);
                if (platform.length < 2 || platform[1].isEmpty() || form.getOrDefault("access_token", "").isEmpty()) {
                    return error(1206, "invalid platform token");
                }
                Account owner = find(a -> a.social.containsKey(platform[0]) && a.social.get(platform[0])[0].equals(platform[1]));
                boolean isNew = false;
                if (owner == null) {
                    owner = form.containsKey("fpid") ? accounts.get(form.get("fpid")) : null;
                    if (owner == null) {
                        owner = create();
                        isNew = true;
                    }
                    owner.social.put(platform[0], new String[] {platform[1], form.getOrDefault("platform_name", ""), ""});
                }
                owner.social.get(platform[0])[2] = form.get("access_token");
                return login(owner, isNew);
            }
            case "check_session": {
                String fpid = sessions.get(form.getOrDefault("session_key", ""));
                if (fpid == null) {
                    return error(1207, "session expired");
                }
                JsonObject data = new JsonObject();
                data.addProperty("fpid", fpid);
                return BackendServer.ok(data);
            }
            case "reset_password":
                account = find(a -> form.getOrDefault("email", "").equalsIgnoreCase(a.email));
                return account == null ? error(1208, "no such email") : fpid(account);
            case "sendSmsCode": {
                boolean registered = find(a -> form.get("mobile").equals(a.mobile) && form.get("csc").equals(a.csc)) != null;
                if (registered != "1".equals(form.get("type"))) {
                    return error(1209, registered ? "mobile already registered" : "mobile not registered");
                }
                String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
                smsCodes.put(form.get("csc") + " " + form.get("mobile"), code);
                JsonObject data = new JsonObject();
                data.addProperty("result", "sms code sent");
                return BackendServer.ok(data);
            }
            case "captchaValidation": {
                String phone = form.get("csc") + " " + form.get("mobile");
                if (!form.getOrDefault("code", "").equals(smsCodes.get(phone))) {
                    return error(1210, "wrong sms code");
                }
                smsCodes.remove(phone);
                String token = UUID.randomUUID().toString();
                tokens.put(token, phone);
                JsonObject data = new JsonObject();
                data.addProperty("token", token);
                return BackendServer.ok(data);
            }
            case "resetPasswordMobile": {
                String phone = form.get("csc") + " " + form.get("mobile");
                account = find(a -> form.get("mobile").equals(a.mobile) && form.get("csc").equals(a.csc));
                if (account == null || !phone.equals(tokens.remove(form.getOrDefault("token", "")))) {
                    return error(1204, "invalid token");
                }
                account.password = form.get("password");
                return fpid(account);
            }
            case "countryCallingCode": {
                JsonArray list = new JsonArray();
                String[][] codes = {{"United States", "US", "1"}, {"China", "CN", "86"}, {"Brazil", "BR", "55"},
                        {"United Kingdom", "GB", "44"}, {"Japan", "JP", "81"}, {"Korea", "KR", "82"}};
                for (String[] code : codes) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", code[0]);
                    entry.addProperty("country", code[1]);
                    entry.addProperty("csc", code[2]);
                    list.add(entry);
                }
                JsonObject data = new JsonObject();
                data.add("data", list);
                return BackendServer.ok(data);
            }
            case "change_password":
                account = accounts.get(form.getOrDefault("fpid", ""));
                if (account == null || !form.getOrDefault("old_password", "").equals(account.password)) {
                    return error(1211, "wrong password");
                }
                account.password = form.get("new_password");
                return BackendServer.ok(new JsonObject());
            case "get_account_info": {
                account = accounts.get(form.getOrDefault("fpid", ""));
                if (account == null) {
                    return error(1212, "no such account");
                }
                JsonObject data = removal(account);
                JsonArray detail = new JsonArray();
                for (Map.Entry<String, String[]> social : account.social.entrySet()) {
                    JsonObject info = new JsonObject();
                    info.addProperty("social_id", social.getValue()[0]);
                    info.addProperty("nick_name", social.getValue()[1]);
                    JsonObject one = new JsonObject();
                    one.add(social.getKey(), info);
                    detail.add(one);
                }
                data.add("social_detail", detail);
                if (account.email != null) {
                    data.addProperty("email", account.email);
                }
                if (account.mobile != null) {
                    data.addProperty("mobile", account.mobile);
                }
                return BackendServer.ok(data);
            }
            case "bindGooglePgs":
                account = accounts.get(form.getOrDefault("fpid", ""));
                if (account == null) {
                    return error(1212, "no such account");
                }
                account.social.put("google-pgs", new String[] {form.get("player_id"), form.getOrDefault("platform_name", ""), ""});
                return BackendServer.ok(new JsonObject());
            case "checkSocialBindInfo":
            case "checkSnsToken": {
                String[] platform = form.getOrDefault("platform_id", "").split(":", 2);
                account = find(a -> platform.length == 2 && a.social.containsKey(platform[0]) && a.social.get(platform[0])[0].equals(platform[1]));
                return account == null ? error(1213, "not bound") : fpid(account);
            }
            case "removeUser":
                account = accounts.get(form.getOrDefault("fpid", ""));
                if (account == null || !form.getOrDefault("email", "").contains("@")) {
                    return error(1214, "cannot remove");
                }
                account.removeGeneral = 0;
                account.removeCode = 1;
                JsonObject removed = removal(account);
                removed.addProperty("fpid", account.fpid);
                return BackendServer.ok(removed);
            case "cancelRemove":
                account = accounts.get(form.getOrDefault("fpid", ""));
                if (account == null || account.removeGeneral != 0) {
                    return error(1215, "no removal to cancel");
                }
                account.removeGeneral = 2;
                account.removeCode = 0;
                return BackendServer.ok(removal(account));
            default:
                return error(404, "no such method: " + method);
        }
    }

    /** The CGID server: a code is good when it is the one the CGID account last logged in with. */
    private JsonObject cgid(String api, Map<String, String> form) {
        JsonObject answer = new JsonObject();
        if (api.equals("/api/check/code")) {
            String cgid = form.getOrDefault("cg_social_id", "");
            Account account = find(a -> a.social.containsKey("cgid") && a.social.get("cgid")[0].equals(cgid)
                    && a.social.get("cgid")[2].equals(form.get("cg_code")));
            if (account == null) {
                answer.addProperty("status", "0");
                answer.addProperty("msg", "invalid code");
                return answer;
            }
            JsonObject info = new JsonObject();
            info.addProperty("cgid", cgid);
            info.addProperty("cg_name", account.social.get("cgid")[1]);
            info.addProperty("is_vip", false);
            JsonObject data = new JsonObject();
            data.add("cgid_info", info);
            answer.addProperty("status", "1");
            answer.add("data", data);
        } else if (api.equals("/api/account/unread_message")) {
            JsonObject data = new JsonObject();
            data.addProperty("count", 0);
            answer.addProperty("status", "1");
            answer.add("data", data);
        } else {
            answer.addProperty("status", "0");
            answer.addProperty("msg", "no such api: " + api);
        }
        return answer;
    }

    private interface Match {
        boolean test(Account account);
    }

    private Account find(Match match) {
        for (Account account : accounts.values()) {
            if (match.test(account)) {
                return account;
            }
        }
        return null;
    }

    private Account create() {
        Account account = new Account(String.valueOf(nextFpid++));
        accounts.put(account.fpid, account);
        return account;
    }

    /** A login answer: a new session of the account. */
    private JsonObject login(Account account, boolean isNew) {
        String sessionKey = UUID.randomUUID().toString();
        sessions.put(sessionKey, account.fpid);
        JsonObject data = new JsonObject();
        data.addProperty("fpid", account.fpid);
        data.addProperty("session_key", sessionKey);
        data.addProperty("session_expire_in", SESSION_SECONDS);
        data.addProperty("is_new", isNew);
        data.addProperty("created_ts", String.valueOf(account.createdTs));
        if (account.email != null) {
            data.addProperty("email", account.email);
        }
        if (account.mobile != null) {
            data.addProperty("mobile", account.mobile);
            data.addProperty("csc", account.csc);
        }
        JsonArray platformIds = new JsonArray();
        for (Map.Entry<String, String[]> social : account.social.entrySet()) {
            platformIds.add(social.getKey() + ":" + social.getValue()[0]);
        }
        data.add("platform_ids", platformIds);
        if (account.social.containsKey("cgid")) {
            data.addProperty("cg_code", account.social.get("cgid")[2]);
        }
        return BackendServer.ok(data);
    }

    private static JsonObject fpid(Account account) {
        JsonObject data = new JsonObject();
        data.addProperty("fpid", account.fpid);
        return BackendServer.ok(data);
    }

    private static JsonObject removal(Account account) {
        JsonObject data = new JsonObject();
        data.addProperty("remove_status_code", account.removeCode);
        data.addProperty("remove_status_code_general", account.removeGeneral);
        return data;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject data = new JsonObject();
        data.addProperty("msg", msg);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", 0);
        envelope.addProperty("error", code);
        envelope.add("data", data);
        return envelope;
    }
}
