/*
 * Collects the parameters, headers and optional JSON body of one API call. Parameters go into a
 * hashtable, with array values flattened into indexed keys, and getNvp joins them into a
 * URL-encoded query string. Headers go into a separate map that callers read back through
 * getHeaders or getAdditionalHeaders, and setBody also adds a JSON Content-Type header to that
 * map.
 */
package com.welsavik.bizphone.sdk.api;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class APIRequest {

    /**
     * Array element keys are built as key + "_i" + index, so tags = {"a","b"} becomes tags_i0=a
     * and tags_i1=b.
     */
    private static final String ARRAYLIST_INFIX = "_i";
    private Hashtable<String, String> ht = new Hashtable<String, String>();
    private HashMap<String, String> headers = new HashMap<String, String>();
    private JSONObject jsonBody = null;

    /**
     * Null values are dropped, so a null parameter is absent from getNvp rather than sent empty; a
     * repeated key replaces the earlier value.
     */
    public void set(String paraKey, String paraValue) {
        if (paraValue == null) {
            return;
        }
        ht.put(paraKey, paraValue);
    }

    public void setStringArray(String paraKey, String[] strings) {
        if (strings == null) {
            return;
        }
        int size = strings.length;
        for (int i = 0; i < size; i++) {
            this.set(paraKey, i, strings[i]);
        }
    }

    public void setHeader(String paraKey, String paraValue) {
        if (paraValue == null || paraKey == null) {
            return;
        }
        headers.put(paraKey, paraValue);
    }

    /**
     * Both header getters return this request's own map, so a caller's changes to it alter the
     * headers that are sent.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    private void set(String paraKey, int index, String paraValue) {
        this.set(paraKey + ARRAYLIST_INFIX + index, paraValue);
    }

    /**
     * Every pair is prefixed with "&", so the result is empty with no parameters and otherwise
     * begins with "&"; pair order follows the hashtable's enumeration, not insertion order.
     */
    public String getNvp() {
        StringBuffer sb = new StringBuffer();
        Enumeration<String> keys = ht.keys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String token = "&" + key + "=" + URLEncoder.encode(ht.get(key));
            sb.append(token);
        }

        return sb.toString();
    }

    public HashMap<String, String> getAdditionalHeaders() {
        return this.headers;
    }

    public void setBody(JSONObject body) {
        this.jsonBody = body;
        this.headers.put("Content-Type", "application/json");
    }

    public String getJsonBody() {
        return this.jsonBody != null ? this.jsonBody.toString() : null;
    }

    public int size() {
        return ht.size();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        Enumeration<String> keys = ht.keys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String token = key + " = " + ht.get(key) + '\n';
            sb.append(token);
        }
        if (headers != null) {
            sb.append("Headers: \n");
            Iterator it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                sb.append(pairs.getKey() + "=" + pairs.getValue() + '\n');
            }
        }

        return sb.toString();
    }
}
