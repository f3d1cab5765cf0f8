/*
 * Holds the result of one API call, as either a JSON object or name-value pairs parsed from a
 * URL-encoded string, plus the HTTP status code. Readers use get, which checks the JSON first and
 * then the pair table, returning an empty string for a missing key; getMsg and isSuccess build on
 * get. setNvpString refuses to run once JSON is set.
 */
package com.welsavik.bizphone.sdk.api;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class APIResponse {
    public final byte ACK_SUCCESS = 1;
    public final byte ACK_FAILURE = 3;
    /**
     * Stays 0 until setResponseCode is called, which HttpConnector does once the status line
     * arrives.
     */
    protected Integer _responseCode = 0;
    protected Hashtable<String, String> _ht;
    private JSONObject _json = null;
    private String _rawData = null;

    public APIResponse() {
        _ht = new Hashtable<String, String>();
    }

    public void setNvpString(String nvp) throws Exception {
        if (_json != null) throw new Exception("APIResponse can only be either JSON or NVP");

        // One leading "?" and then one leading "&" are stripped, so "?a=1&b=x%20y" yields a = "1"
        // and b = "x y".
        if (nvp.toString().startsWith("?"))
            nvp = nvp.toString().substring(1);

        if (nvp.toString().startsWith("&"))
            nvp = nvp.toString().substring(1);

        // Each piece before an "&" is stored, URL-decoded, only if it contains "="; pieces without
        // one are skipped.
        while (nvp.indexOf("&") != -1) {
            String part = nvp.toString().substring(0, nvp.indexOf("&"));
            int index = part.indexOf("=");
            if (index != -1 && index != part.indexOf("&")) {
                _ht
                        .put(part.substring(0, index), URLDecoder
                                .decode(part.substring(index + 1)));
            }
            nvp = nvp.toString().substring(nvp.indexOf("&") + 1);
        }
        // The last piece is stored with its value trimmed, and only when "=" is present and is not
        // its final character.
        int index = nvp.indexOf("=");
        if (index != -1 && index != nvp.toString().length() - 1) {
            _ht.put(nvp.substring(0, index), URLDecoder.decode(nvp
                    .substring(index + 1).trim()));
        }
    }

    public void setHashtable(Hashtable<String, String> ht) {
        this._ht = ht;
    }

    public Hashtable<String, String> getHashtable() {
        return this._ht;
    }

    public void setJsonString(String jsonString) {
        try {
            _json = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getRawData() {
        return _rawData;
    }

    public void setRawData(String paraRawData) {
        this._rawData = paraRawData;
    }

    public void setJson(JSONObject json) {
        this._json = json;
    }

    public JSONObject getJson() {
        return _json;
    }

    public void put(String key, String value) {
        if (key == null || value == null)
            return;
        _ht.put(key, value);
    }

    public void setMsg(String message) {
        put("msg", message);
    }

    /**
     * Falls back from msg to errorCode, then code, then the status number, so a reply with none of
     * these and status 404 gives "Error 404".
     */
    public String getMsg() {
        String result = get("msg");
        if (result == null || result.length() == 0) {
            result = getErrorCode();
        }
        if (result == null || result.length() == 0) {
            result = get("code");
        }
        if (result == null || result.length() == 0) {
            result = "Error " + getResponseCode();
        }
        return result;
    }

    public String getErrorCode() {
        return get("errorCode");
    }

    public String get(String paraKey) {
        if (_json != null) {
            try {
                // A key the JSON lacks throws JSONException, which is swallowed so the lookup
                // falls through to the pair table.
                return _json.getString(paraKey);
            } catch (JSONException e) {
            }
        }

        String s = _ht.get(paraKey);
        if (s == null)
            return "";

        return s;
    }

    /**
     * Only an exact, case-sensitive status value of "OK" counts as success.
     */
    public boolean isSuccess() {
        String status = get("status");
        if (status.equals("OK"))
            return true;
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        Enumeration<String> keys = _ht.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String s = key + " = " + _ht.get(key) + '\n';
            sb.append(s);
        }
        return sb.toString();
    }

    public void setResponseCode(Integer responseCode) {
        this._responseCode = responseCode;
    }

    public Integer getResponseCode() {
        return this._responseCode;
    }
}
