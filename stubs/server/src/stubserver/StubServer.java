/*
 * Stand-in for the servers the app talks to, which can't be had here: the CRM web services
 * (/crm/ws/<name>), the business-card service (/bcws/...) and the directions service
 * (/directions/json). This file holds the HTTP plumbing, the request parsing, the JSON reply
 * envelope and the login sessions; CrmService, CardService and Directions do the work.
 * In memory, seeded from seed.json beside this folder.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The CRM session cookie set by ws_login and the SSO (its name contains "jalnovan": the app picks the session cookie by that from a robot-ID return; any cookie whose value is a live session is accepted). */
    public static final String SESSION_COOKIE = "jalnovan_session";
    /** ws keys the app calls before login: they need no session. */
    static final Set<String> NO_SESSION = Set.of("ws_get_version", "ws_login_check", "ws_login",
            "ws_get_time_zone_list", "ws_create_application_uuid");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final CrmService crm;
    private final CardService cards;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** session id → user UUID */
    final Map<String, String> sessions = new ConcurrentHashMap<>();

    private StubServer(int port, Store store) throws IOException {
        this.store = store;
        this.crm = new CrmService(this, store);
        this.cards = new CardService(store);
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on port (0 = a free port) with the default seed.json. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, Store.load(findSeed()));
    }

    /** Starts on port (0 = a free port) with the given seed file. */
    public static StubServer start(int port, Path seed) throws IOException {
        return new StubServer(port, Store.load(seed));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:<port>", the form the app's server-IP setting takes (it listens on the loopback only). */
    public String host() {
        return "127.0.0.1:" + port();
    }

    /** While true, every request is answered with HTTP 503 (maintenance). */
    public volatile boolean maintenance;

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The in-memory data; read it for assertions. */
    public Store store() {
        return store;
    }

    /** ws/bcws keys (e.g. "ws_login", "bcws_send_end") or paths ("/directions/json") received, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Logs a user in without HTTP; returns the session id to put in a cookie. */
    public String openSession(String userUUID) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, userUUID);
        return id;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("stand-in server on http://" + s.host() + "/  (CRM /crm/ws/<name>, cards /bcws/crm/<name>, /directions/json)");
    }

    static Path findSeed() {
        String prop = System.getProperty("stubserver.seed");
        if (prop != null) return Paths.get(prop);
        for (String p : new String[]{"stubs/server/seed.json", "seed.json", "../seed.json"}) {
            if (Files.isRegularFile(Paths.get(p))) return Paths.get(p);
        }
        try {
            Path dir = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (int i = 0; i < 6 && dir != null; i++, dir = dir.getParent()) {
                Path p = dir.resolve("stubs/server/seed.json");
                if (Files.isRegularFile(p)) return p;
            }
        } catch (Exception ignored) {
        }
        throw new IllegalStateException("seed.json not found (set -Dstubserver.seed=...)");
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Req req = Req.parse(ex);
            if (maintenance) {
                requests.add(path);
                reply = Reply.text(503, "text/plain; charset=UTF-8", "maintenance");
            } else if (path.startsWith("/crm/ws/") && path.length() > "/crm/ws/".length()) {
                String name = "ws_" + lastSegment(path);
                requests.add(name);
                reply = crmCall(name, req);
            } else if (path.startsWith("/crm") && req.params.containsKey("saml2")) {
                requests.add(path);
                reply = ssoLogin(req);
            } else if (path.startsWith("/bcws/")) {
                String name = "bcws_" + lastSegment(path);
                requests.add(name);
                synchronized (store) {
                    reply = cards.handle(name, req);
                }
            } else if (path.startsWith("/directions/")) {
                requests.add(path);
                reply = Directions.handle(req);
            } else if (path.equals("/home/index")) {
                requests.add(path);
                reply = Reply.text(200, "text/html; charset=UTF-8",
                        "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Home</title></head><body><h1>Home</h1><p>ログインしました。</p></body></html>");
            } else {
                requests.add(path);
                reply = Reply.text(404, "text/plain; charset=UTF-8", "not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(envelope(600, 0, "stand-in server error: " + e, List.of(), Map.of()));
        }
        send(ex, reply);
    }

    private Reply crmCall(String name, Req req) {
        synchronized (store) {
            req.sessionId = findSession(req);
            req.userUUID = req.sessionId == null ? null : sessions.get(req.sessionId);
            if (req.userUUID == null && !NO_SESSION.contains(name)) {
                return Reply.json(envelope(300, 3, "セッションが無効です。再度ログインしてください。", List.of(), Map.of()));
            }
            try {
                return crm.handle(name, req);
            } catch (Fail f) {
                return Reply.json(envelope(f.status, f.code, f.getMessage(), List.of(), Map.of()));
            }
        }
    }

    /** Web SSO stand-in: any non-empty saml2 logs in the user whose loginid it names (else the first user). */
    private Reply ssoLogin(Req req) {
        Map<String, Object> user = store.userByLogin(req.p("saml2"));
        if (user == null) user = store.users.get(0);
        String id = openSession(Store.s(user, "UserUUID"));
        Reply r = Reply.text(302, "text/html; charset=UTF-8", "<html><body>redirect</body></html>");
        r.headers.put("Location", "/home/index");
        r.headers.put("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/");
        return r;
    }

    void logout(String sessionId) {
        if (sessionId != null) sessions.remove(sessionId);
    }

    private String findSession(Req req) {
        for (String header : req.headers.getOrDefault("Cookie", List.of())) {
            for (String part : header.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq < 0) continue;
                String v = part.substring(eq + 1).trim().replace("\"", "");
                if (sessions.containsKey(v)) return v;
            }
        }
        return null;
    }

    private static String lastSegment(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", r.type);
        r.headers.forEach(h::add);
        ex.sendResponseHeaders(r.http, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        }
        ex.close();
    }

    // ------------------------------------------------------------------ envelope

    static Map<String, Object> envelope(int status, int code, String msg, Object data, Map<String, ?> label) {
        Map<String, Object> stat = new LinkedHashMap<>();
        stat.put("status", status);
        stat.put("msg", msg == null ? "" : msg);
        stat.put("code", code);
        stat.put("name", "");
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("stat", stat);
        env.put("data", data == null ? List.of() : data);
        env.put("label", label == null ? Map.of() : label);
        return env;
    }

    /** Thrown by a handler to answer with an error status: 500/1 for a parameter error, 600 for an app error. */
    static final class Fail extends RuntimeException {
        final int status;
        final int code;

        Fail(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }

        static Fail param(String msg) {
            return new Fail(500, 1, msg);
        }
    }

    // ------------------------------------------------------------------ request / reply

    /** One uploaded file part. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    static final class Req {
        final String method;
        final Headers headers;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();
        String sessionId;
        String userUUID;

        private Req(String method, Headers headers) {
            this.method = method;
            this.headers = headers;
        }

        static Req parse(HttpExchange ex) throws IOException {
            Req r = new Req(ex.getRequestMethod(), ex.getRequestHeaders());
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) r.parseForm(query);
            byte[] body = readAll(ex.getRequestBody());
            String ct = r.header("Content-Type");
            if (ct.toLowerCase().startsWith("multipart/form-data")) {
                int b = ct.indexOf("boundary=");
                if (b < 0) throw Fail.param("multipart without boundary");
                r.parseMultipart(body, ct.substring(b + 9).replace("\"", "").trim());
            } else if (body.length > 0) {
                r.parseForm(new String(body, StandardCharsets.UTF_8));
            }
            return r;
        }

        /** k=v&k2=v2& as the app writes it: not URL-encoded, a list repeats the key, "k=" is empty. */
        private void parseForm(String s) {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start = skipCrlf(body, start);
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int end = next;
                if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
                byte[] crlf2 = {'\r', '\n', '\r', '\n'};
                int hdrEnd = indexOf(body, crlf2, start);
                if (hdrEnd < 0 || hdrEnd > end) {
                    pos = next;
                    continue;
                }
                String hdrs = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, hdrEnd + 4, end);
                String name = attr(hdrs, "name");
                String filename = attr(hdrs, "filename");
                String type = "";
                for (String line : hdrs.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
                }
                if (filename != null) {
                    files.add(new Part(name, filename, type, content));
                } else if (name != null) {
                    params.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String attr(String headers, String key) {
            for (String piece : headers.split("[;\r\n]")) {
                String t = piece.trim();
                if (t.startsWith(key + "=")) return t.substring(key.length() + 1).replace("\"", "");
            }
            return null;
        }

        private static int skipCrlf(byte[] b, int i) {
            if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') return i + 2;
            return i;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }

        String header(String name) {
            String v = headers.getFirst(name);
            return v == null ? "" : v;
        }

        /** First value of a parameter, "" when absent. */
        String p(String k) {
            List<String> v = params.get(k);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        boolean has(String k) {
            return !p(k).isEmpty();
        }

        /** Every value of a repeated parameter (k or k[]), empty values dropped. */
        List<String> list(String k) {
            List<String> out = new ArrayList<>();
            for (String key : new String[]{k, k + "[]"}) {
                for (String v : params.getOrDefault(key, List.of())) if (!v.isEmpty()) out.add(v);
            }
            return out;
        }

        /** 500/1 when any of the names is absent or empty. */
        void require(String... names) {
            for (String n : names) {
                if (!has(n) && list(n).isEmpty()) throw Fail.param("必須パラメータがありません: " + n);
            }
        }

        /** The zone for local dates: time_zone param, else the Jalnovan-TZ header, else fallback. */
        ZoneId zone(String fallback) {
            for (String z : new String[]{p("time_zone"), header("Jalnovan-TZ"), fallback}) {
                try {
                    if (z != null && !z.isEmpty()) return ZoneId.of(z);
                } catch (Exception ignored) {
                }
            }
            return ZoneId.of("UTC");
        }
    }

    static final class Reply {
        int http;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(Map<String, Object> envelope) {
            Reply r = new Reply();
            r.http = 200;
            r.type = "application/json; charset=UTF-8";
            r.body = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(byte[] data, String type) {
            Reply r = new Reply();
            r.http = 200;
            r.type = type;
            r.body = data;
            return r;
        }

        static Reply text(int http, String type, String text) {
            Reply r = new Reply();
            r.http = http;
            r.type = type;
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }
}
