/*
 * Stand-in for the brokerage's servers: one HTTPS server on the address that stubs/hosts gives
 * service.example, answering every host the app calls (stubs/hosts maps them all there). Requests are routed by Host header + path to handlers
 * registered by the service classes; the state comes from the files in stubs/server/data.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static StandInServer instance;

    private final Path dataDir = Paths.get(System.getProperty("standin.data", "stubs/server/data"));
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Boolean> needsSession = new LinkedHashMap<>();
    private volatile State state;

    public static void main(String[] args) throws Exception {
        startOnce();
        Thread.currentThread().join();
    }

    /**
     * Starts the server the first time; later calls return the running one. Robolectric loads this
     * class once per sandbox, so the socket is kept in the system properties, which all class
     * loaders share, and the caller's instance becomes the one that answers.
     */
    public static synchronized StandInServer startOnce() throws Exception {
        if (instance == null) {
            instance = new StandInServer();
        }
        instance.attach();
        return instance;
    }

    private StandInServer() throws Exception {
        state = State.load(dataDir);
        // One line per service class.
        LoginService.register(this);
        IndexService.register(this);
        TradeService.register(this);
        MarketService.register(this);
        QuoteService.register(this);
    }

    /**
     * A handler for calls that need a live session (JSESSIONID); others get {"status":401}. The
     * key is a method name ("trade.getOrderBook"), a path ("cas/v1/ticketsExt") or host + path
     * ("service.example/maintenance.json"); it matches host + path at '/' boundaries, the longest
     * matching key wins, and what follows it in the path is Call.rest.
     */
    public void route(String key, Handler handler) {
        routes.put(key, handler);
        needsSession.put(key, true);
    }

    /** A handler that runs without a session (CAS, maintenance, ST redemption, ...). */
    public void routeOpen(String key, Handler handler) {
        routes.put(key, handler);
        needsSession.put(key, false);
    }

    /** Reloads the state from the data files: users, sessions, instruments, indices. */
    public void reset() throws Exception {
        state = State.load(dataDir);
    }

    public State state() {
        return state;
    }

    private void attach() throws Exception {
        Properties shared = System.getProperties();
        synchronized (shared) {
            HttpsServer server = (HttpsServer) shared.get("standin.server");
            if (server == null) {
                server = start();
                shared.put("standin.server", server);
            } else if (shared.get("standin.handler") != this) {
                server.removeContext("/");
            } else {
                return;
            }
            server.createContext("/", this::handle);
            shared.put("standin.handler", this);
        }
    }

    private HttpsServer start() throws Exception {
        int port = Integer.getInteger("standin.port", 443);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.out.println("stand-in server listening on https://" + server.getAddress().getAddress().getHostAddress() + ":" + port + " (data " + dataDir.toAbsolutePath() + ")");
        return server;
    }

    private void handle(HttpExchange ex) {
        int status = 500;
        try {
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            String host = hostHeader == null ? "" : hostHeader.toLowerCase().replaceFirst(":443$", "");
            String path = ex.getRequestURI().getPath();
            String target = host.replaceFirst(":\\d+$", "") + path;

            String key = null;
            String rest = "";
            for (String k : routes.keySet()) {
                String r = null;
                if (target.equals(k) || target.endsWith("/" + k)) {
                    r = "";
                } else if (target.startsWith(k + "/")) {
                    r = target.substring(k.length() + 1);
                } else {
                    int i = target.indexOf("/" + k + "/");
                    if (i >= 0) {
                        r = target.substring(i + k.length() + 2);
                    }
                }
                if (r != null && (key == null || k.length() > key.length())) {
                    key = k;
                    rest = r;
                }
            }

            Object body;
            Call call;
            Map<String, String> params = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equals(ex.getRequestMethod())) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), params);
            }
            State s = state;
            synchronized (s) {
                String[] segments = path.split("/");
                String ctx = segments.length > 1 ? segments[1] : "";
                State.Session session = s.session(cookie(ex, "JSESSIONID"), host + "/" + ctx);
                call = new Call(s, ex.getRequestMethod(), host, ctx, path, rest, params, session);
                s.calls.add(call);
                if (key == null) {
                    call.status = 404;
                    body = "Not found";
                } else if (needsSession.get(key) && session == null) {
                    JsonObject expired = new JsonObject();
                    expired.addProperty("status", 401);
                    body = expired;
                } else {
                    body = routes.get(key).handle(call);
                }
            }
            status = call.status;
            byte[] bytes;
            if (body instanceof JsonElement) {
                bytes = GSON.toJson((JsonElement) body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            } else {
                bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            }
            System.out.println("stand-in: " + ex.getRequestMethod() + " " + target + " -> " + status);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv[0].equals(name) && kv.length == 2) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    /**
     * The app builds GET queries without URL-encoding, so '+' stays a plus and a value is
     * percent-decoded only where that gives valid UTF-8 escapes.
     */
    static void parseQuery(String query, Map<String, String> params) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(percentDecode(name), percentDecode(value));
        }
    }

    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%') {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
                }
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return s;
        }
    }

    /** application/x-www-form-urlencoded in ISO-8859-1, as UrlEncodedFormEntity sends it. */
    static void parseForm(String body, Map<String, String> params) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.ISO_8859_1),
                    URLDecoder.decode(value, StandardCharsets.ISO_8859_1));
        }
    }
}
