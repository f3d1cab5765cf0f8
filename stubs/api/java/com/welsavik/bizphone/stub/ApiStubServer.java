/*
 * Stand-in for the company's phone API, which can't be had: an HTTP server on 127.0.0.1:18089 that
 * serves the paths HoiioApiService calls. Its data is held in memory, seeded from api-seed.json at
 * each start(), and every answer is computed from it; what a call changes, later calls return.
 */
package com.welsavik.bizphone.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welsavik.siplib.Pbx;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class ApiStubServer {

    public static final int PORT = 18089;
    private static final String SESSION_HEADER = "X-Session-Token";
    private static final String RUNNING = "bizphone.apiStubServer";
    private static final List<String> FORWARD_TYPES = Arrays.asList("SIP", "MOBILE", "APP", "EXT_SIP");
    private static final List<String> OFFLINE_ACTIONS = Arrays.asList("voicemail", "forward", "hangup");
    private static final List<String> COMPLIANCE_ACTIONS = Arrays.asList("ask", "block", "allow");

    private static HttpServer server;
    private static JSONObject data;
    private static final Map<String, String> sessions = new HashMap<>();          // session token -> username
    private static final Map<String, JSONObject> otps = new HashMap<>();          // otpId -> {username, loginSession, tfaSession}
    private static final Map<String, String> pushTokens = new HashMap<>();        // push token -> org uuid
    private static final Map<String, String[]> pendingCalls = new HashMap<>();    // txnUuid -> {org uuid, caller}
    private static final List<String> endedSessions = new ArrayList<>();
    private static JSONObject lastCallback;
    private static byte[] uploadedLog;
    private static String ringFrom;

    /**
     * Resets the data to the seed, and starts listening unless it already does.
     */
    public static synchronized void start() throws Exception {
        try (InputStream in = ApiStubServer.class.getResourceAsStream("/api-seed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        sessions.clear();
        otps.clear();
        pushTokens.clear();
        pendingCalls.clear();
        endedSessions.clear();
        lastCallback = null;
        uploadedLog = null;
        // Each Robolectric sandbox loads this class anew; the one listening is kept in a JVM-wide place.
        if (server == null || System.getProperties().get(RUNNING) != server) {
            Object old = System.getProperties().get(RUNNING);
            if (old instanceof HttpServer) {
                ((HttpServer) old).stop(0);
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", ApiStubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            System.getProperties().put(RUNNING, server);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            System.getProperties().remove(RUNNING, server);
            server = null;
        }
    }

    /**
     * A call waiting in the organisation for the app to answer; the test delivers its txnUuid by push.
     */
    public static synchronized String announceIncomingCall(String orgUuid, String callerNumber) {
        String txnUuid = UUID.randomUUID().toString();
        pendingCalls.put(txnUuid, new String[]{orgUuid, callerNumber});
        return txnUuid;
    }

    public static synchronized Map<String, String> pushTokens() {
        return new HashMap<>(pushTokens);
    }

    public static synchronized JSONObject lastCallback() {
        return lastCallback;
    }

    public static synchronized byte[] uploadedLog() {
        return uploadedLog;
    }

    public static synchronized List<String> endedSessions() {
        return new ArrayList<>(endedSessions);
    }

    public static synchronized void expireSession(String sessionToken) {
        sessions.remove(sessionToken);
    }

    /**
     * kind: "general", "incoming" or "callback", with the entry shaped as that history's answer.
     */
    public static synchronized void addHistory(String orgUuid, String kind, JSONObject entry) {
        history(orgUuid, kind).put(entry);
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String ring;
            synchronized (ApiStubServer.class) {
                out = answer(ex.getRequestMethod(), ex.getRequestURI().getPath().substring(1), query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders().getFirst(SESSION_HEADER), raw);
                ring = ringFrom;
                ringFrom = null;
            }
            // The PBX sends its INVITE outside the lock, so the app may call the API meanwhile.
            if (ring != null) {
                Pbx.incomingCall(ring);
            }
        } catch (Failure f) {
            status = f.status;
            out = "{\"code\":" + JSONObject.quote(f.code) + ",\"msg\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            status = 500;
            out = "{\"code\":\"server.error\",\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] body = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // An empty answer goes out as 204 No Content, without a body.
        ex.sendResponseHeaders(body.length == 0 ? 204 : status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String answer(String method, String path, Map<String, String> q, String token, byte[] raw) throws Exception {
        JSONObject b = raw.length > 0 && raw[0] == '{' ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        switch (path) {
            case "auth/login":
                return signIn(b);
            case "auth/otp/verify":
                return verifyOtp(b);
            case "auth/login/2fa":
                return secondFactorSignIn(b);
            case "auth/device":
                return confirmDevice(b);
        }
        String username = sessions.get(token);
        if (username == null) {
            throw new Failure(401, "auth.sessionNotFound", "Your session has ended. Please sign in again.");
        }
        JSONObject user = user(username);
        switch (path) {
            case "auth/identities":
                return new JSONObject().put("mobileNumber", user.getString("mobileNumber")).put("photoUrl", user.getString("photoUrl"))
                        .put("countryCode", user.getString("countryCode")).toString();
            case "auth/logout":
                sessions.remove(token);
                endedSessions.add(token);
                return "{}";
            case "organizations":
                JSONArray orgs = new JSONArray();
                JSONArray all = data.getJSONArray("organizations");
                for (int i = 0; i < all.length(); i++) {
                    if (has(user.getJSONArray("orgs"), all.getJSONObject(i).getString("uuid"))) {
                        orgs.put(all.getJSONObject(i));
                    }
                }
                return orgs.toString();
            case "logs":
                uploadedLog = raw;
                return new JSONObject().put("stored", true).put("size", raw.length).toString();
        }
        String[] p = path.split("/");
        if (p.length < 3 || !p[0].equals("orgs")) {
            throw new Failure(404, "notFound", "No such path: " + path);
        }
        String org = p[1];
        if (!has(user.getJSONArray("orgs"), org)) {
            throw new Failure(403, "auth.forbidden", "This organisation is not yours.");
        }
        String rest = path.substring(("orgs/" + org + "/").length());
        if (rest.equals("account")) {
            return data.getJSONObject("accounts").getJSONObject(org).toString();
        }
        if (rest.equals("push-tokens")) {
            if (method.equals("DELETE")) {
                pushTokens.remove(q.get("token"));
                return "";
            }
            pushTokens.put(b.getString("token"), org);
            return "{}";
        }
        JSONObject info = data.getJSONObject("bizphone").optJSONObject(org);
        if (info == null) {
            throw new Failure(404, "bizphone.notProvisioned", "This organisation has no business phone.");
        }
        JSONObject routing = data.getJSONObject("routing").getJSONObject(org);
        switch (rest) {
            case "bizphone":
                if (!"bizphone".equals(q.get("type"))) {
                    throw new Failure(404, "bizphone.sipLegacyAccountNotExist", "There is no legacy phone account.");
                }
                return info.toString();
            case "extensions":
                return data.getJSONObject("extensions").getJSONObject(org).toString();
            case "caller-ids":
                return data.getJSONObject("callerIds").getJSONArray(org).toString();
            case "routing":
                return routing.toString();
            case "routing/forward-types":
                JSONArray types = b.getJSONArray("forwardType");
                for (int i = 0; i < types.length(); i++) {
                    check(FORWARD_TYPES.contains(types.getString(i)), "bizphone.invalidForwardType", types.getString(i));
                }
                routing.put("forwardType", types);
                return routing.toString();
            case "routing/offline":
                check(OFFLINE_ACTIONS.contains(b.optString("action")), "bizphone.invalidAction", b.optString("action"));
                JSONObject cfg = routing.getJSONObject("offlineCfg");
                for (String key : new String[]{"action", "ringTime", "playMsg", "emailTo", "notifyViaSms", "smsTo", "forwardTo"}) {
                    if (b.has(key)) {
                        cfg.put(key, b.get(key));
                    }
                }
                return routing.toString();
            case "caller-id":
                info.put("callerId", b.getString("callerId"));
                return info.toString();
            case "compliance":
                check(COMPLIANCE_ACTIONS.contains(b.optString("action")), "bizphone.invalidAction", b.optString("action"));
                return info.getJSONObject("complianceCfg").put("action", b.getString("action")).toString();
            case "callback":
                String to = b.optString("destination"), from = b.optString("callFrom");
                check(to.matches("\\+?[0-9]{3,15}") && from.matches("\\+?[0-9]{3,15}"), "callback.badRequest", to + " / " + from);
                lastCallback = new JSONObject().put("txnUuid", UUID.randomUUID().toString()).put("time", System.currentTimeMillis())
                        .put("callFrom", from).put("callTo", to);
                history(org, "callback").put(lastCallback);
                return lastCallback.toString();
        }
        if (p.length == 4 && p[2].equals("history")) {
            long start = Long.parseLong(q.getOrDefault("start", "" + Long.MIN_VALUE));
            long end = Long.parseLong(q.getOrDefault("end", "" + Long.MAX_VALUE));
            JSONArray entries = history(org, p[3]), found = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                long time = entries.getJSONObject(i).optLong(p[3].equals("incoming") ? "timestamp" : "time");
                if (time >= start && time <= end) {
                    found.put(entries.getJSONObject(i));
                }
            }
            return found.toString();
        }
        if (p.length == 4 && p[2].equals("calls")) {
            String[] call = pendingCalls.get(p[3]);
            if (call == null || !call[0].equals(org)) {
                throw new Failure(404, "call.notFound", "This call has ended.");
            }
            String status = b.optString("status");
            check(status.equals("registered") || status.equals("reject"), "call.badStatus", status);
            if (status.equals("registered")) {
                ringFrom = call[1];
            }
            pendingCalls.remove(p[3]);
            return new JSONObject().put("txnUuid", p[3]).put("status", status).toString();
        }
        throw new Failure(404, "notFound", "No such path: " + path);
    }

    private static String signIn(JSONObject b) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(b.optString("username")) && u.getString("domain").equalsIgnoreCase(b.optString("domain"))
                    && u.getString("password").equals(b.optString("password"))) {
                if (u.getString("otpType").isEmpty()) {
                    return new JSONObject().put("sessionToken", newSession(u.getString("username"))).toString();
                }
                String otpId = UUID.randomUUID().toString(), loginSession = UUID.randomUUID().toString();
                otps.put(otpId, new JSONObject().put("username", u.getString("username")).put("loginSession", loginSession));
                return new JSONObject().put("sanitizedCode", u.getString("sanitizedCode")).put("otpId", otpId).put("type", u.getString("otpType"))
                        .put("email", u.getString("email")).put("loginSession", loginSession).toString();
            }
        }
        throw new Failure(401, "auth.invalidCredentials", "The username, password or domain is wrong.");
    }

    private static String verifyOtp(JSONObject b) throws Exception {
        JSONObject challenge = otps.get(b.optString("otpId"));
        if (challenge == null) {
            throw new Failure(401, "auth.otpNotFound", "This sign-in has ended. Please sign in again.");
        }
        JSONObject u = user(challenge.getString("username"));
        String code = u.getString("otpType").equals("SYSTEM_GENERATED") ? u.getString("sanitizedCode") + "-" + u.getString("otpCode") : u.getString("otpCode");
        boolean ok = b.optString("recoveryKey").isEmpty() ? b.optString("otp").equals(code) : b.optString("recoveryKey").equals(u.getString("recoveryKey"));
        if (!ok) {
            throw new Failure(401, "auth.invalidOtp", "The one-time code or recovery key is wrong.");
        }
        String tfaSession = UUID.randomUUID().toString();
        challenge.put("tfaSession", tfaSession);
        return new JSONObject().put("tfaSession", tfaSession).toString();
    }

    private static String secondFactorSignIn(JSONObject b) throws Exception {
        for (Iterator<JSONObject> it = otps.values().iterator(); it.hasNext(); ) {
            JSONObject challenge = it.next();
            if (challenge.getString("loginSession").equals(b.optString("loginSession")) && challenge.has("tfaSession")
                    && challenge.getString("tfaSession").equals(b.optString("tfaSession"))) {
                it.remove();
                return new JSONObject().put("sessionToken", newSession(challenge.getString("username"))).toString();
            }
        }
        throw new Failure(401, "auth.invalidTfaSession", "This sign-in has ended. Please sign in again.");
    }

    /**
     * A login link's device token, or an e-mail with its PIN, each good for one sign-in.
     */
    private static String confirmDevice(JSONObject b) throws Exception {
        String key = b.has("deviceToken") ? b.getString("deviceToken") : b.optString("email").toLowerCase() + "/" + b.optString("pin");
        JSONArray logins = data.getJSONArray("deviceLogins");
        for (int i = 0; i < logins.length(); i++) {
            JSONObject d = logins.getJSONObject(i);
            if (!key.equals(d.has("deviceToken") ? d.getString("deviceToken") : d.getString("email").toLowerCase() + "/" + d.getString("pin"))) {
                continue;
            }
            if (d.getString("state").equals("expired")) {
                throw new Failure(401, "auth.deviceTokenExpired", "This sign-in link has expired.");
            }
            if (d.getString("state").equals("claimed")) {
                throw new Failure(409, "auth.deviceTokenHasBeenClaimed", "This sign-in link has already been used.");
            }
            d.put("state", "claimed");
            return new JSONObject().put("sessionToken", newSession(d.getString("username"))).put("orgUuid", d.getString("orgUuid")).toString();
        }
        throw new Failure(401, "auth.deviceTokenNotFound", "This sign-in link or PIN is not valid.");
    }

    private static String newSession(String username) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, username);
        return token;
    }

    private static JSONObject user(String username) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) {
                return users.getJSONObject(i);
            }
        }
        throw new Failure(401, "auth.sessionNotFound", "Your session has ended. Please sign in again.");
    }

    private static JSONArray history(String org, String kind) {
        JSONObject byKind = data.optJSONObject("history").optJSONObject(org);
        JSONArray entries = byKind != null ? byKind.optJSONArray(kind) : null;
        if (entries == null) {
            throw new Failure(404, "notFound", "No " + kind + " history for " + org);
        }
        return entries;
    }

    private static boolean has(JSONArray values, String value) throws Exception {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void check(boolean ok, String code, String value) {
        if (!ok) {
            throw new Failure(400, code, "Not accepted: " + value);
        }
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }
}
