/*
 * Performs blocking HTTP requests over HttpURLConnection and flattens each result into a map of
 * strings. Every method goes through open, which applies Http's timeouts and the given headers. A
 * body is written by send or by a file copy, and response then reads the status and body and
 * disconnects. The calls block until the response ends or a timeout fires, so they must run off
 * the main thread.
 */
package com.galmera.offline.gameplus.utils.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking HTTP calls. Each answers a map with "data" (the body as text) and "statusCode" (the
 * HTTP status); downloads add "downflag" and puts "putflag", "true" for a 2xx status. An error
 * status's body is read too; a connection failure throws.
 */
public class HttpConnecter {

    static HttpURLConnection open(Map<String, String> headers, String uri, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(Http.connectTimeout);
        conn.setReadTimeout(Http.readTimeout);
        conn.setRequestMethod(method);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        return conn;
    }

    private static InputStream body(HttpURLConnection conn) throws IOException {
        // From status 400 up, getInputStream throws, so the error stream is read instead and the
        // error body reaches the caller.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        // getErrorStream can be null when the server sent no body; an empty stream is read then,
        // giving data "".
        return in != null ? in : new java.io.ByteArrayInputStream(new byte[0]);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream; only the n bytes actually read are written.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Only the input is closed; the output belongs to the caller.
        in.close();
    }

    private static Map<String, String> response(HttpURLConnection conn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The body is read before disconnect, which the finally block runs even when the copy
            // throws.
            copy(body(conn), out);
        } finally {
            conn.disconnect();
        }
        Map<String, String> map = new HashMap<>();
        map.put("data", out.toString("UTF-8"));
        // getResponseCode was first called in body, before the disconnect.
        map.put("statusCode", String.valueOf(conn.getResponseCode()));
        return map;
    }

    private static boolean ok(HttpURLConnection conn) throws IOException {
        // Integer division groups statuses: 204 / 100 is 2, so every 2xx passes, while 304 gives 3
        // and fails.
        return conn.getResponseCode() / 100 == 2;
    }

    public static Map<String, String> get(Map<String, String> headers, String uri) throws IOException {
        return response(open(headers, uri, "GET"));
    }

    /**
     * Posts the form body; a non-empty sign goes in the X-SIGN header.
     */
    public static Map<String, String> post(Map<String, String> headers, String uri, String postStr, String signStr) throws IOException {
        HttpURLConnection conn = open(headers, uri, "POST");
        // This is set after open, so it replaces any Content-Type given in headers.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (signStr != null && signStr.length() > 0) {
            conn.setRequestProperty("X-SIGN", signStr);
        }
        // A null body is sent as zero bytes.
        return response(send(conn, (postStr == null ? "" : postStr).getBytes("UTF-8")));
    }

    private static HttpURLConnection send(HttpURLConnection conn, byte[] content) throws IOException {
        // setDoOutput must come before getOutputStream; it also makes the request carry a body.
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(content);
        // Closing ends the request body; the response is read later, when response calls
        // getResponseCode.
        out.close();
        return conn;
    }

    private static Map<String, String> putResponse(HttpURLConnection conn) throws IOException {
        // The status is read first, so putflag is known before response disconnects.
        boolean putflag = ok(conn);
        Map<String, String> map = response(conn);
        map.put("putflag", String.valueOf(putflag));
        return map;
    }

    public static Map<String, String> put(Map<String, String> headers, String uri, File file) throws IOException {
        HttpURLConnection conn = open(headers, uri, "PUT");
        conn.setDoOutput(true);
        // copy closes the file stream but not the connection's output, which is closed next to
        // finish the upload.
        copy(new FileInputStream(file), conn.getOutputStream());
        conn.getOutputStream().close();
        return putResponse(conn);
    }

    public static Map<String, String> put(Map<String, String> headers, String uri, String content) throws IOException {
        // A null content throws NullPointerException here.
        return putResponse(send(open(headers, uri, "PUT"), content.getBytes("UTF-8")));
    }

    /**
     * Saves a 2xx body into file and says whether it did.
     */
    public static boolean download(Map<String, String> headers, File file, String uri) throws IOException {
        // Only an explicit "false" counts as failure; downloadbyget always sets downflag, so the
        // result is true exactly for a 2xx.
        return !"false".equals(downloadbyget(headers, file, uri).get("downflag"));
    }

    /**
     * Saves a 2xx body into file; "data" is then "", else the error body.
     */
    public static Map<String, String> downloadbyget(Map<String, String> headers, File file, String uri) throws IOException {
        HttpURLConnection conn = open(headers, uri, "GET");
        // ok sends the request; a non-2xx status leaves file untouched and returns the error body.
        if (!ok(conn)) {
            Map<String, String> map = response(conn);
            map.put("downflag", "false");
            return map;
        }
        // The file is created or truncated only after a 2xx status; an error during the copy can
        // leave it partly written.
        try (FileOutputStream out = new FileOutputStream(file)) {
            copy(conn.getInputStream(), out);
        } finally {
            conn.disconnect();
        }
        Map<String, String> map = new HashMap<>();
        map.put("data", "");
        map.put("statusCode", String.valueOf(conn.getResponseCode()));
        map.put("downflag", "true");
        return map;
    }
}
