/*
 * Sends one HTTP request with the Apache HttpClient and returns the whole response body as bytes.
 * The short overloads all reach the five-argument sendAndReceive, which picks the method, copies
 * the headers, builds a fresh client with 20-second connect and read timeouts, executes the call
 * and reads the body either in blocks or into an array sized from Content-Length. When an
 * APIResponse is passed, its response code is set from the status line before the body is read.
 * The last response, request and client are kept in instance fields, which each call overwrites.
 */
package com.welsavik.bizphone.sdk.api;

import com.welsavik.bizphone.core.Globals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpConnector {
    private static final int IO_BUFFER_SIZE = 4 * 1024;
    /**
     * Reset at the start of each call and overwritten by it, so they describe only the most recent
     * request made on this instance.
     */
    HttpResponse response = null;
    HttpUriRequest request = null;
    HttpClient client = null;

    /**
     * Passes no method name, so the request is a POST when body is non-null and a GET when it is
     * null.
     */
    public byte[] sendAndReceiveWithContentType(String url, String contentType, byte[] body) throws IOException {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", contentType);
        return sendAndReceive(url, body, headers, null, null);
    }

    public byte[] sendAndReceive(String url, byte[] body) throws IOException {
        return sendAndReceive(url, body, null, null, null);
    }

    public byte[] sendAndReceive(String url) throws IOException {
        return sendAndReceive(url, null, null, null, null);
    }

    public byte[] sendAndReceive(String url, byte[] body,
                                 HashMap<String, String> headers, APIResponse apiResponse, String type) throws IOException {

        response = null;
        request = null;
        // With no explicit method, the presence of a body decides: null gives GET, anything else
        // POST; DELETE and GET requests never send a body.
        if (type == null) {
            if (body == null)
                type = "GET";
            else
                type = "POST";
        }

        // Method names are matched case-sensitively against DELETE, GET, POST and PUT.
        if (type.equals("DELETE")) {
            HttpDelete delete = new HttpDelete(url);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers
                        .entrySet()) {
                    delete.addHeader(entry.getKey(), entry.getValue());
                }
            }
            request = delete;
        } else if (type.equals("GET")) {
            HttpGet get = new HttpGet(url);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers
                        .entrySet()) {
                    get.addHeader(entry.getKey(), entry.getValue());
                }
            }
            request = get;
        } else if (type.equals("POST")) {
            HttpPost post = new HttpPost(url);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers
                        .entrySet()) {
                    post.addHeader(entry.getKey(), entry.getValue());
                }
            }
            // The body array becomes the request entity; POST and PUT carry it unchanged.
            post.setEntity(new ByteArrayEntity(body));
            request = post;
        } else if (type.equals("PUT")) {
            HttpPut put = new HttpPut(url);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers
                        .entrySet()) {
                    put.addHeader(entry.getKey(), entry.getValue());
                }
            }
            put.setEntity(new ByteArrayEntity(body));
            request = put;
        }

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 20000;
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 20000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // A new client is built on every call, and https is registered on port 443 with the
        // default SSL socket factory so https URLs can be executed.
        client = new DefaultHttpClient(httpParameters);
        SSLSocketFactory socketFactory = SSLSocketFactory
                .getSocketFactory();
        Scheme httpsScheme = new Scheme("https", socketFactory, 443);
        client.getConnectionManager().getSchemeRegistry()
                .register(httpsScheme);

        HttpEntity entity = null;
        try {

            response = client.execute(request);
            // The status code is recorded even for error statuses; no status value stops the body
            // from being read.
            int responseCode = response.getStatusLine().getStatusCode();
            if (apiResponse != null) {
                apiResponse.setResponseCode(responseCode);
            }
            entity = response.getEntity();
            // A reply without a body, such as 204 No Content, has no entity.
            if (entity == null)
                return new byte[0];
            int fileSize = (int) entity.getContentLength();
            InputStream is = entity.getContent();
            byte[] result;

            // -1 means bad content length
            if (fileSize == -1) {
                // bad content length
                // Read and append in blocks.
                ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
                // With unknown length, the body is read in 4 KB blocks until end of stream. A read
                // error is logged and thrown, as the body is incomplete.
                byte[] buf = new byte[IO_BUFFER_SIZE];
                int n;
                try {
                    // Example: a 10,000-byte body of unknown length may arrive as reads of 4096,
                    // 4096 and 1808 bytes, all appended to bodyStream.
                    while ((n = is.read(buf)) != -1)
                        bodyStream.write(buf, 0, n);
                } catch (Exception e) {
                    Globals.writeExceptionMsg(e);
                    throw e;
                }

                result = bodyStream.toByteArray();
            } else {
                // With known length, the array is sized from the header. A stream that ends early
                // leaves the body incomplete, which is thrown.
                result = new byte[fileSize];
                int bytesRead = 0;
                // read may return fewer bytes than asked, so the offset advances by each count;
                // for a 10,000-byte body, reads of 4096 and 5904 fill the array in two passes.
                while (bytesRead < fileSize) {
                    int r = is.read(result, bytesRead, fileSize - bytesRead);
                    if (r == -1)
                        throw new IOException("Body ended after " + bytesRead + " of " + fileSize + " bytes");
                    bytesRead += r;
                }
            }

            is.close();

            return result;
        } finally {
            // consumeContent runs whether the read succeeded or threw, draining any unread body so
            // the connection is released.
            if (entity != null)
                entity.consumeContent();
        }

    }
}
