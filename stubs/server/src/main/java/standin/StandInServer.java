// Stand-in for the servers the app calls (dist service, a proxy's port 800, later hosts): see the class comment.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the servers the app calls: the dist service's server list
 * (GET /psdk/pa/v3/dist), a proxy's port 800 (its list GET /&lt;md5 of package&gt;.json and
 * GET /status.json), the feedback service (upload_tmp, the log file's PUT, add_feedback), the speed
 * test's files (/speed/ping, GET /speed.bin, POST /speed/upload), and any further path a caller
 * registers with {@link #serve}. It listens on
 * 127.0.0.1 only; the app reaches it through the setting vpn.localServer (ApiUrls.localServer).
 * Every server in the list it serves points at one Shadowsocks server (ss-server) given to it,
 * its config encrypted with the libJNIEncrypt stand-in's key (StandInCrypto). Every request it
 * receives is kept in {@link #requests}.
 */
public final class StandInServer {

    /** A request as received: the host it named, method, path with query, body. */
    public static final class Request {
        public final String host;
        public final String method;
        public final String uri;
        public final String body;

        Request(String host, String method, String uri, String body) {
            this.host = host;
            this.method = method;
            this.uri = uri;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> routes = new ConcurrentHashMap<>();
    private final String ssHost;
    private final int ssPort;
    private final String method;
    private final String password;
    private HttpServer server;

    public StandInServer(String ssHost, int ssPort, String method, String password) {
        this.ssHost = ssHost;
        this.ssPort = ssPort;
        this.method = method;
        this.password = password;
    }

    /** Starts on 127.0.0.1 at the given port, 0 for a free one. */
    public StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the setting vpn.localServer. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Answers GET/POST on this path with this JSON. */
    public void serve(String path, String json) {
        routes.put(path, json);
    }

    /** The server list: code 4, three cities with four servers, the mcc table, the time. */
    public String serverList() {
        return "{\"code\":4,\"port\":800,\"time\":" + System.currentTimeMillis() + ","
                + "\"normalServers\":["
                + city(1, "New York", "United States", "US", server(101, "60") + "," + server(102, "80"))
                + "," + city(2, "Frankfurt", "Germany", "DE", server(201, "90"))
                + "],\"premiumServers\":[" + city(3, "London", "United Kingdom", "GB", server(301, "95"))
                + "],\"adsServers\":[],\"mcc\":{\"310\":[1],\"262\":[2]}}";
    }

    private static String city(int id, String name, String nation, String abbreviation, String servers) {
        return "{\"cityId\":" + id + ",\"cityName\":\"" + name + "\",\"nation\":\"" + nation
                + "\",\"abbreviation\":\"" + abbreviation + "\",\"speedTestFilePath\":\"/speed.bin\",\"serversList\":["
                + servers + "]}";
    }

    private String server(int serverId, String rating) {
        String proxy = "{\"server\":\"" + ssHost + "\",\"server_port\":" + ssPort + ",\"password\":\"" + password
                + "\",\"method\":\"" + method + "\",\"vpsId\":" + serverId + "}";
        return "{\"serverId\":" + serverId + ",\"rating\":\"" + rating + "\",\"unavailable\":false,\"config\":\""
                + StandInCrypto.encrypt(proxy) + "\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String requestBody = read(exchange.getRequestBody());
        requests.add(new Request(exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                requestBody));
        String json = routes.get(path);
        if (path.equals("/speed.bin")) {
            // the speed test's download: SPEED_FILE_SIZE bytes
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, SPEED_FILE_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[65536];
                for (int sent = 0; sent < SPEED_FILE_SIZE; sent += chunk.length) {
                    out.write(chunk, 0, Math.min(chunk.length, SPEED_FILE_SIZE - sent));
                }
            }
            return;
        }
        if (json == null) {
            json = feedbackAndSpeed(exchange.getRequestMethod(), path, requestBody);
        }
        if (json == null && (path.equals("/psdk/pa/v3/dist") || path.matches("/[0-9a-f]{32}\\.json"))) {
            json = serverList();
        } else if (json == null && path.equals("/status.json")) {
            json = "{\"status\":1}";
        }
        byte[] body = (json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Size of the speed test's download file /speed.bin. */
    public static final int SPEED_FILE_SIZE = 2 * 1024 * 1024;
    private int uploads;

    /**
     * The feedback service (upload_tmp hands out where to PUT the log file, the PUT, add_feedback
     * answering a feedback_id and refusing an entry without content) and the speed test's ping and
     * upload; null for other paths.
     */
    private synchronized String feedbackAndSpeed(String method, String path, String body) {
        if (path.equals("/sapi/media/mw/upload_tmp")) {
            String name = "log-" + (++uploads) + ".zip";
            return "{\"url_put\":\"https://upload.backend.example/put/" + name + "\",\"filename\":\"" + name + "\"}";
        } else if (method.equals("PUT") && path.startsWith("/put/")) {
            return "{}";
        } else if (path.equals("/api/feedback/feedback/add_feedback")) {
            boolean hasContent = body.matches("(^|.*&)content=[^&]+.*");
            return hasContent ? "{\"feedback_id\":\"" + requests.size() + "\"}" : null;
        } else if (path.equals("/speed/ping") || path.equals("/speed/upload")) {
            return "{}";
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** java standin.StandInServer [port] [ss-server port] [method] [password] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int ssPort = args.length > 1 ? Integer.parseInt(args[1]) : 8388;
        String method = args.length > 2 ? args[2] : "chacha20-ietf-poly1305";
        String password = args.length > 3 ? args[3] : "stand-in";
        StandInServer server = new StandInServer("127.0.0.1", ssPort, method, password).start(port);
        System.out.println("stand-in server at " + server.url() + " (ss-server 127.0.0.1:" + ssPort + ")");
    }
}
