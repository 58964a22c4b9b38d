package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's business server (which can't be had here): a small HTTP server on this
 * machine with an in-memory store seeded from stubs/data/seed-*.json. The app's URL strings
 * (res/values/strings.xml) point at it. Each *Api class of this package adds the endpoints of one
 * part of the app. Run alone: see the README.
 */
public class StandInServer {
    public static final int PORT = Integer.getInteger("standin.port", 8931);
    static final String[] SEEDS = {"seed-accounts.json", "seed-main.json", "seed-customers.json", "seed-commissions.json"};
    /** access and refresh tokens live this long */
    static long tokenMillis = 2 * 60 * 60 * 1000L;

    /** collections of JSON rows by name, e.g. "users", "projects" */
    public final Map<String, JSONArray> store = new ConcurrentHashMap<>();
    /** every SMS text sent, per phone number */
    public final Map<String, java.util.List<String>> sms = new ConcurrentHashMap<>();
    /** uploaded files by their path under /files/ */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();
    final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    final Map<String, Handler> routes = new HashMap<>();
    private HttpServer http;
    private int nextId = 1000;

    /** One endpoint: answers a JSON object (or array). */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** Thrown by Request.user() when the Bearer token is missing, unknown or expired. */
    public static class Unauthorized extends Exception {
    }

    public static void main(String[] args) throws Exception {
        start(PORT);
        System.out.println("stand-in server on http://127.0.0.1:" + PORT + "/");
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer();
        for (String seed : SEEDS) {
            InputStream in = StandInServer.class.getResourceAsStream("/" + seed);
            if (in == null) continue;
            JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String key : data.keySet()) server.table(key).addAll(data.getJSONArray(key));
        }
        AccountsApi.register(server);
        MainApi.register(server);
        CustomersApi.register(server);
        AddCustomerApi.register(server);
        CommissionsApi.register(server);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public void route(String name, Handler handler) {
        routes.put("/" + name, handler);
    }

    public synchronized JSONArray table(String name) {
        return store.computeIfAbsent(name, k -> new JSONArray());
    }

    /** first row of a table whose field equals the value (compared as text), or null */
    public JSONObject find(String table, String field, Object value) {
        for (Object o : table(table)) {
            JSONObject row = (JSONObject) o;
            if (value != null && String.valueOf(value).equals(row.getString(field))) return row;
        }
        return null;
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** issues a new token pair for a user: {accessToken, refreshToken, expiration} */
    public JSONObject issueTokens(String userId) {
        long expires = System.currentTimeMillis() + tokenMillis;
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new String[]{userId, String.valueOf(expires)});
        refreshTokens.put(refresh, new String[]{userId, String.valueOf(expires)});
        JSONObject pair = new JSONObject();
        pair.put("accessToken", access);
        pair.put("refreshToken", refresh);
        pair.put("expiration", String.valueOf(expires));
        return pair;
    }

    /** the user id of a refresh token still valid, or null; the token is used up */
    public String useRefreshToken(String refresh) {
        String[] entry = refresh == null ? null : refreshTokens.remove(refresh);
        return entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis() ? null : entry[0];
    }

    /** makes every token of a user invalid */
    public void revokeTokens(String userId) {
        accessTokens.values().removeIf(e -> e[0].equals(userId));
        refreshTokens.values().removeIf(e -> e[0].equals(userId));
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        String type = "application/json;charset=UTF-8";
        try {
            Request request = new Request(this, exchange);
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/") && files.containsKey(path)) {
                body = files.get(path);
                type = "image/jpeg";
            } else {
                Handler handler = routes.get(path);
                if (handler == null) {
                    status = 404;
                    body = "{\"result\":\"error\",\"msg\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    body = JSON.toJSONString(handler.handle(request)).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Unauthorized e) {
            status = 401;
            body = "{\"result\":\"error\",\"msg\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = ("{\"result\":\"error\",\"msg\":" + JSON.toJSONString(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A request's fields: query, urlencoded form and multipart parts together. */
    public static class Request {
        final StandInServer server;
        public final String method;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        final HttpExchange exchange;

        Request(StandInServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0]);
            } else if (contentType.contains("json")) {
                JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                if (json != null) json.forEach((k, v) -> params.put(k, String.valueOf(v)));
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String get(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** the logged-in user of the Bearer token (header or form field "Authorization") */
        public JSONObject user() throws Unauthorized {
            String auth = header("Authorization");
            if (auth == null) auth = get("Authorization");
            String[] entry = auth == null || !auth.startsWith("Bearer ") ? null : server.accessTokens.get(auth.substring(7));
            if (entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis()) throw new Unauthorized();
            JSONObject user = server.find("users", "id", entry[0]);
            if (user == null) throw new Unauthorized();
            return user;
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!key.isEmpty()) params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, marker, 0);
            while (start >= 0) {
                int headerStart = start + marker.length + 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                int next = indexOf(body, marker, headerStart);
                if (headerEnd < 0 || next < 0) break;
                String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                value.write(body, headerEnd + 4, Math.max(0, next - 2 - headerEnd - 4));
                String name = attribute(headers, "name");
                if (name != null) {
                    if (attribute(headers, "filename") != null) files.put(name, value.toByteArray());
                    else params.put(name, new String(value.toByteArray(), StandardCharsets.UTF_8));
                }
                start = next;
            }
        }

        private static String attribute(String headers, String name) {
            int i = headers.indexOf(" " + name + "=\"");
            if (i < 0) i = headers.indexOf(";" + name + "=\"");
            if (i < 0) return null;
            int from = i + name.length() + 3;
            return headers.substring(from, headers.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** {"result":"success"} plus the given key/value pairs */
    public static JSONObject success(Object... pairs) {
        JSONObject json = new JSONObject(true);
        json.put("result", "success");
        for (int i = 0; i + 1 < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return json;
    }

    /** {"result":"error","msg":message} */
    public static JSONObject error(String message) {
        JSONObject json = new JSONObject(true);
        json.put("result", "error");
        json.put("msg", message);
        return json;
    }
}
