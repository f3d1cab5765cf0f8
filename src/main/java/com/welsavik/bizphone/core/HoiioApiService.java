/*
 * Builds every call the same way: a public method picks the HTTP method, a path under the
 * configured base URL and a request holding query values or a JSON body, then send adds the
 * session header and chooses the byte body, and call performs the exchange. Most organisation
 * calls read the token from the current user settings at call time, the sign-in calls send null,
 * and identity, logout, push token removal and history calls take the token as an argument. A
 * response counts as success only when its status code is in the 200s; otherwise call parses the
 * answer as JSON and throws.
 */
package com.welsavik.bizphone.core;

import android.content.Context;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.sdk.api.APIRequest;
import com.welsavik.bizphone.sdk.api.APIResponse;
import com.welsavik.bizphone.sdk.api.HttpConnector;
import com.welsavik.bizphone.sdk.other.PhoneNumber;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Set;

/**
 * The phone API client. Each method is one HTTP call to R.string.api_base_url. A non-2xx answer
 * throws an Exception whose cause's message is the server's error code; a network failure throws
 * one without a cause.
 */
public class HoiioApiService {

    private static final String SESSION_HEADER = "X-Session-Token";

    public static APIResponse login(String username, String password, String domain) throws Exception {
        return send("POST", "auth/login", body("username", username, "password", password, "domain", domain), null);
    }

    public static APIResponse login(String tfaSession, String loginSession) throws Exception {
        return send("POST", "auth/login/2fa", body("tfaSession", tfaSession, "loginSession", loginSession), null);
    }

    public static APIResponse verifyOTP(String otpId, String otp, String type, String recoveryKey) throws Exception {
        return send("POST", "auth/otp/verify", body("otpId", otpId, "otp", otp, "type", type, "recoveryKey", recoveryKey), null);
    }

    public static APIResponse confirmDeviceWithToken(String deviceToken) throws Exception {
        return send("POST", "auth/device", body("deviceToken", deviceToken), null);
    }

    public static APIResponse confirmDeviceWithEmailAndPin(String email, String code) throws Exception {
        return send("POST", "auth/device", body("email", email, "pin", code), null);
    }

    public static APIResponse getAccountIdentities(String sessionToken) throws Exception {
        return send("GET", "auth/identities", new APIRequest(), sessionToken);
    }

    public static APIResponse logoutFromAccount(String accountId, String sessionToken, String deviceId) throws Exception {
        return send("POST", "auth/logout", body("accountId", accountId, "deviceId", deviceId), sessionToken);
    }

    public static APIResponse getOrganizationList() throws Exception {
        return send("GET", "organizations", new APIRequest(), session());
    }

    public static APIResponse getAccountList(String orgUuid) throws Exception {
        return send("GET", "orgs/" + orgUuid + "/account", new APIRequest(), session());
    }

    public static APIResponse getBizPhoneAccountInfo(String orgId, String type) throws Exception {
        APIRequest req = new APIRequest();
        req.set("type", type);
        return send("GET", "orgs/" + orgId + "/bizphone", req, session());
    }

    public static APIResponse getExtensionList(String orgId) throws Exception {
        return send("GET", "orgs/" + orgId + "/extensions", new APIRequest(), session());
    }

    public static APIResponse getBizPhoneRoutingConfig(String orgId) throws Exception {
        return send("GET", "orgs/" + orgId + "/routing", new APIRequest(), session());
    }

    /**
     * The set becomes a JSON array under forwardType, in the set's own iteration order.
     */
    public static APIResponse changeRingMode(String orgId, Set<String> forwardTypes) throws Exception {
        return send("PUT", "orgs/" + orgId + "/routing/forward-types", body("forwardType", new JSONArray(forwardTypes)), session());
    }

    /**
     * Null arguments, a null enableSms included, are dropped by body(), so a caller can send only
     * the fields it has.
     */
    public static APIResponse changeRoutingConfig(String orgId, String action, String elapsedTime, String message, String email,
                                                  Boolean enableSms, String sms, String forwardTo) throws Exception {
        return send("PUT", "orgs/" + orgId + "/routing/offline", body("action", action, "ringTime", elapsedTime, "playMsg", message,
                "emailTo", email, "notifyViaSms", enableSms, "smsTo", sms, "forwardTo", forwardTo), session());
    }

    public static APIResponse getAvailableCallerIDs(String orgId) throws Exception {
        return send("GET", "orgs/" + orgId + "/caller-ids", new APIRequest(), session());
    }

    public static APIResponse setCallerID(String orgId, String extension, String callerId) throws Exception {
        return send("PUT", "orgs/" + orgId + "/caller-id", body("extension", extension, "callerId", callerId), session());
    }

    public static APIResponse updateSpiderGateConfig(String accountUuid, String extension, String action) throws Exception {
        return send("PUT", "orgs/" + accountUuid + "/compliance", body("extension", extension, "action", action), session());
    }

    public static APIResponse addDevicePushToken(String orgId, String pushToken) throws Exception {
        return send("POST", "orgs/" + orgId + "/push-tokens", body("token", pushToken), session());
    }

    /**
     * The token goes as a request value rather than in a JSON body, and the session token is the
     * caller's, not the stored one.
     */
    public static APIResponse removeDevicePushToken(String pushToken, String accountId, String sessionToken) throws Exception {
        APIRequest req = new APIRequest();
        req.set("token", pushToken);
        return send("DELETE", "orgs/" + accountId + "/push-tokens", req, sessionToken);
    }

    public static APIResponse getGeneralCallHistory(String accountId, String sessionToken, Calendar start, Calendar end) throws Exception {
        return history(accountId, "general", sessionToken, start, end);
    }

    public static APIResponse getIncomingCallHistory(String accountId, String sessionToken, Calendar start, Calendar end) throws Exception {
        return history(accountId, "incoming", sessionToken, start, end);
    }

    public static APIResponse getCallbackHistory(String accountId, String sessionToken, Calendar start, Calendar end) throws Exception {
        return history(accountId, "callback", sessionToken, start, end);
    }

    public static APIResponse callback(PhoneNumber destination, String callFrom, String orgId) throws Exception {
        return send("POST", "orgs/" + orgId + "/callback", body("destination", destination.getRawNumber(), "callFrom", callFrom), session());
    }

    public static APIResponse notifyServerOnIncomingCall(String orgId, String sipUsername, String sipDomain, String extension,
                                                         String txnUuid, String status) throws Exception {
        return send("POST", "orgs/" + orgId + "/calls/" + txnUuid, body("sipUsername", sipUsername, "sipDomain", sipDomain,
                "extension", extension, "status", status), session());
    }

    /**
     * Sends the file's bytes as they are. True when the server answers that it stored them.
     */
    public static boolean uploadFileToServer(Context context, String path) throws Exception {
        // The buffer is sized from the file length cast to int; readFully fills it completely or
        // throws EOFException if the file turns out shorter, and the file is closed before the
        // upload starts.
        byte[] data = new byte[(int) new File(path).length()];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.readFully(data);
        }
        APIRequest req = new APIRequest();
        req.setHeader("Content-Type", "application/zip");
        // Goes straight to call and skips send, so the zip bytes are sent as they are with no JSON
        // or "{}" body; the token is still the stored session.
        req.setHeader(SESSION_HEADER, session());
        // optBoolean gives false when the answer has no stored field; an answer that is not a JSON
        // object throws JSONException.
        return new JSONObject(call("POST", "logs", req, data).getRawData()).optBoolean("stored");
    }

    /**
     * The range goes as epoch milliseconds in decimal, e.g. a Calendar one second after the epoch
     * gives start "1000"; kind picks the path general, incoming or callback.
     */
    private static APIResponse history(String accountId, String kind, String sessionToken, Calendar start, Calendar end) throws Exception {
        APIRequest req = new APIRequest();
        req.set("start", String.valueOf(start.getTimeInMillis()));
        req.set("end", String.valueOf(end.getTimeInMillis()));
        return send("GET", "orgs/" + accountId + "/history/" + kind, req, sessionToken);
    }

    /**
     * Read on each call, so a token changed in settings applies from the next request on.
     */
    private static String session() {
        return UserSettings.currentUserSettings().getSessionToken();
    }

    /**
     * A request whose JSON body holds the given name/value pairs (a null value leaves its name out).
     */
    private static APIRequest body(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        // Reads the arguments two at a time; an odd count ends in ArrayIndexOutOfBoundsException,
        // a non-String name in ClassCastException, and a repeated name keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        APIRequest req = new APIRequest();
        req.setBody(json);
        return req;
    }

    private static APIResponse send(String method, String path, APIRequest req, String sessionToken) throws Exception {
        req.setHeader(SESSION_HEADER, sessionToken);
        String json = req.getJsonBody();
        // A JSON body is sent as UTF-8; without one, POST and PUT still send "{}", while GET and
        // DELETE send no body.
        byte[] body = json != null ? json.getBytes("UTF-8") : (method.equals("POST") || method.equals("PUT") ? "{}".getBytes("UTF-8") : null);
        return call(method, path, req, body);
    }

    private static APIResponse call(String method, String path, APIRequest req, byte[] body) throws Exception {
        String nvp = req.getNvp();
        // The name/value string loses its first character before going after '?', e.g. "&type=x"
        // gives "?type=x"; an empty string adds no query.
        String url = Globals.getContext().getString(R.string.api_base_url) + path + (nvp.length() > 0 ? "?" + nvp.substring(1) : "");
        APIResponse resp = new APIResponse();
        byte[] data;
        try {
            data = new HttpConnector().sendAndReceive(url, body, req.getHeaders(), resp, method);
        } catch (IOException ex) {
            throw new Exception("Unable to reach the server: " + ex.getMessage());
        }
        String raw = new String(data, "UTF-8");
        resp.setRawData(raw);
        // Integer division keeps the first digit: 200 and 204 pass, while 302, 404 and 500 throw.
        if (resp.getResponseCode() / 100 != 2) {
            // The body is parsed as JSON only on failure, so getMsg and get("code") can read it; a
            // success keeps just the raw text.
            resp.setJsonString(raw);
            throw new Exception(resp.getMsg(), new Exception(resp.get("code")));
        }
        return resp;
    }
}
