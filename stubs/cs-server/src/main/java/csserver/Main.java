// Stand-in for the customer-service backend, which can't be had.
// Starts the HTTP side (default 127.0.0.1:8089) and the chat socket (127.0.0.1:8090); state lives in memory,
// seeded from data.json. Overrides: -Dcs.httpPort, -Dcs.socketPort, -Dcs.data.
package csserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.getInteger("cs.httpPort", 8089);
        int socketPort = Integer.getInteger("cs.socketPort", 8090);
        String dataProp = System.getProperty("cs.data");
        // By default data.json sits beside target/ (the jar's folder), whatever the working directory.
        Path dataFile = dataProp != null ? Paths.get(dataProp)
                : Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent()
                .resolveSibling("data.json");
        Path uploads = Files.createTempDirectory("cs-server-uploads");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            File[] files = uploads.toFile().listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
            uploads.toFile().delete();
        }));

        Backend backend = new Backend(JSON.parseObject(Files.readString(dataFile), Feature.OrderedField), httpPort, uploads);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", ex -> serve(backend, ex));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        ChatSocket socket = new ChatSocket(backend, socketPort);
        backend.socket = socket;
        socket.start();
        socket.started.await();

        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ping");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(() -> socket.broadcast("{\"type\":\"ping\"}"), 20, 20, TimeUnit.SECONDS);
        System.out.println("cs-server listening on " + httpPort + "/" + socketPort + " (data " + dataFile + ")");
    }

    private static void serve(Backend backend, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/upload/")) {
                Path f = backend.uploads.resolve(path.substring(8)).normalize();
                if (!backend.uploads.equals(f.getParent()) || !Files.isRegularFile(f)) {
                    reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = Files.probeContentType(f);
                    reply(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
                }
                return;
            }
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/")) {
                parseMultipart(body, contentType, params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            JSONObject answer = backend.route(path, params, files);
            int status = answer == Backend.NO_ROUTE ? 404 : answer.getIntValue("code") == 401 ? 401 : 200;
            System.out.println(ex.getRequestMethod() + " " + path + " -> " + answer.get("code"));
            reply(ex, status, "application/json; charset=utf-8",
                    JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "application/json; charset=utf-8",
                    JSON.toJSONString(Backend.fail(500, String.valueOf(e)), SerializerFeature.WriteMapNullValue)
                            .getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String s, Map<String, String> params) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // Text parts go to params; a file part goes to files, and its file name to params under the same name.
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
                                       Map<String, byte[]> files) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            Matcher name = NAME.matcher(headers), fileName = FILENAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] value = part.substring(head + 4, Math.max(head + 4, part.length() - 2))
                    .getBytes(StandardCharsets.ISO_8859_1);
            if (fileName.find()) {
                files.put(name.group(1), value);
                params.put(name.group(1), fileName.group(1));
            } else {
                params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
    }
}
