/*
 * Stand-in for the analytics collection server, which can't be had here: a small local HTTP server
 * (JDK only) that checks each upload's signature, decodes its Base64 "d" body, keeps and prints
 * the events, and serves the remote config from the JSON file it is given.
 * Run: java stubs/analyticsserver/CollectionServer.java [port] [config.json] [secret]
 */
package analyticsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CollectionServer {
    private static final Pattern DATA = Pattern.compile("\"d\"\\s*:\\s*\"([^\"]*)\"");
    private final HttpServer server;
    private final File configFile;
    private final String secret;
    private final List<String> received = new CopyOnWriteArrayList<String>();

    /**
     * Port 0 takes a free port.
     */
    public CollectionServer(int port, String configPath, String secret) throws IOException {
        this.configFile = new File(configPath);
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The decoded upload bodies ({"xmi", "runMode", "list": [events], request properties}), in
     * arrival order.
     */
    public List<String> getReceived() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("GET".equals(exchange.getRequestMethod())) {
            boolean found = exchange.getRequestURI().getPath().endsWith("/config/Android.conf") && configFile.isFile();
            respond(exchange, found ? 200 : 404, found ? Files.readAllBytes(configFile.toPath()) : new byte[0]);
            return;
        }
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Matcher matcher = DATA.matcher(body);
        // JSON text may escape the slashes of the Base64 data.
        String data = matcher.find() ? matcher.group(1).replace("\\/", "/") : null;
        if (data == null || !sign("data=" + data + "&timestamp=" + query.get("timestamp")).equalsIgnoreCase(query.get("signature"))) {
            System.out.println("[CollectionServer] rejected upload to " + exchange.getRequestURI());
            respond(exchange, 403, "{\"code\":403}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String events = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
        received.add(events);
        System.out.println("[CollectionServer] " + exchange.getRequestURI().getPath() + " " + events);
        respond(exchange, 200, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8106;
        String config = args.length > 1 ? args[1] : "stubs/analyticsserver/remote-config.json";
        String secret = args.length > 2 ? args[2] : "YOUR_SIGNING_SECRET";
        CollectionServer server = new CollectionServer(port, config, secret);
        System.out.println("[CollectionServer] listening on http://127.0.0.1:" + server.getPort() + "/ with config " + config);
    }
}
