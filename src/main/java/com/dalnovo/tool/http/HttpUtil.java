/*
 * Runs GET and POST requests on a pooled worker thread and reports the result through
 * JsonReqHandler. request builds the connection: GET puts the params into the query string, and
 * POST sends them form-encoded, or as multipart when any value is a File. Only status 200 counts
 * as success; its body is decoded as UTF-8 and passed to ReqYes. Any other status, and any
 * exception, becomes a NetException passed to ReqNo. Each handler call gets the caller's own
 * params map, even when it is null.
 */
package com.dalnovo.tool.http;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.model.NetException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP calls to the backend. Requests run on a background thread; the handler is always called on
 * the main thread. The Activity arguments are never used, so they may be null.
 */
public class HttpUtil {
    /**
     * Milliseconds, used for both the connect and the read timeout, so each phase of a stalled
     * request gives up after 10 s.
     */
    private static final int TIMEOUT = 10000;
    /**
     * A cached pool runs requests side by side, so neither the requests nor their callbacks come
     * in a fixed order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final HttpUtil INSTANCE = new HttpUtil();

    /**
     * Every call returns the same shared instance.
     */
    public static HttpUtil newHttpsIntance(Activity activity) {
        return INSTANCE;
    }

    public void httpsGet(Activity activity, String url, Map<String, Object> params, JsonReqHandler handler) {
        request(false, url, params, handler);
    }

    public void httpsPost(Activity activity, String url, Map<String, Object> params, JsonReqHandler handler) {
        request(true, url, params, handler);
    }

    private void request(final boolean post, final String url, final Map<String, Object> params,
                         final JsonReqHandler handler) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // A null map counts as empty while the request is built, but the handler still
                    // receives the original null.
                    Map<String, Object> p = params == null ? Collections.<String, Object>emptyMap() : params;
                    String target = url;
                    // Params go into the query only for GET. A URL that already has a query gets
                    // them after &, e.g. "/a?x=1" with {y=2} becomes "/a?x=1&y=2".
                    if (!post && !p.isEmpty()) {
                        target += (url.contains("?") ? "&" : "?") + encode(p);
                    }
                    conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    if (post) {
                        conn.setDoOutput(true);
                        boolean multipart = false;
                        // Every value is checked, and a single File anywhere switches the whole
                        // body to multipart.
                        for (Object v : p.values()) {
                            multipart |= v instanceof File;
                        }
                        if (multipart) {
                            // The nano time makes the boundary differ from one request to the
                            // next; by the multipart rules it must not occur inside any part.
                            String boundary = "----cssdk" + System.nanoTime();
                            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                            try (OutputStream out = conn.getOutputStream()) {
                                writeMultipart(out, p, boundary);
                            }
                        } else {
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                            try (OutputStream out = conn.getOutputStream()) {
                                out.write(encode(p).getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    }
                    // getResponseCode sends the request and waits for the status; if it throws,
                    // control goes to the catch below.
                    final int status = conn.getResponseCode();
                    // Only exactly 200 succeeds. Any other code, 204 included, goes to ReqNo with
                    // a message such as "HTTP 204".
                    if (status == 200) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        try (InputStream in = conn.getInputStream()) {
                            copy(in, body);
                        }
                        // The whole body is buffered before decoding, so a multibyte UTF-8
                        // character split across reads stays whole.
                        final String content = body.toString("UTF-8");
                        deliver(new Runnable() {
                            @Override
                            public void run() {
                                handler.ReqYes(params, content);
                            }
                        });
                    } else {
                        fail(handler, params, new NetException("HTTP " + status));
                    }
                } catch (Exception e) {
                    // String.valueOf turns a missing message into the text "null"; the exception
                    // is kept as the cause.
                    fail(handler, params, new NetException(String.valueOf(e.getMessage()), e));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private static void fail(final JsonReqHandler handler, final Map<String, Object> params, final NetException e) {
        deliver(new Runnable() {
            @Override
            public void run() {
                handler.ReqNo(params, e);
            }
        });
    }

    /**
     * Posts to the main looper, so callbacks never run on the worker thread and run after any
     * tasks already queued there.
     */
    private static void deliver(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Joins URL-encoded key=value pairs with & in the map's iteration order. For example {a="x y",
     * b=1} gives "a=x+y&b=1", and a null value is sent as "null".
     */
    private static String encode(Map<String, Object> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Writes one part per entry, each opened by --boundary and ended by CRLF, then the closing
     * --boundary-- line. Keys and file names are written without escaping.
     */
    private static void writeMultipart(OutputStream out, Map<String, Object> params, String boundary)
            throws IOException {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            StringBuilder head = new StringBuilder("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append('"');
            if (e.getValue() instanceof File) {
                File file = (File) e.getValue();
                // Falls back to image/jpeg when the file name's extension gives no known type.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                head.append("; filename=\"").append(file.getName()).append("\"\r\nContent-Type: ")
                        .append(type == null ? "image/jpeg" : type).append("\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
            } else {
                // A non-file value is written in its string form, so null is sent as "null".
                head.append("\r\n\r\n").append(e.getValue());
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies to end of stream in 8 KB chunks and closes neither stream; the callers' try blocks
     * close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
