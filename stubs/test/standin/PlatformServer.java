/*
 * Stand-in for the platform server and GameSDK's game server (a server is not rebuilt here): one
 * small in-memory HTTP server on 127.0.0.1 that tests and the start run in-process on a free
 * port. It computes its answers from the requests: the RSA/3DES handshake and secure posts that
 * GHomeHttp makes, guest sign-in, tickets, configs, extension commands, the pay web page and order
 * status, and GameSDK's login, awards, orders and save data. Nothing is paid or awarded unless a
 * caller of markPaid or grantAward (a test, or the start) says so.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {

    /** What the server knows of one order */
    public static class Order {
        public final Map<String, String> fields;
        public volatile boolean paid;

        public Order(Map<String, String> fields) {
            this.fields = fields;
        }
    }

    private HttpServer server;
    private String base;
    private final KeyPair keyPair;
    /** token -> randkey, token -> signed-in userid */
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Map<String, String> sessionUsers = new ConcurrentHashMap<>();
    private final Map<String, String> deviceUsers = new ConcurrentHashMap<>();
    /** Devices whose sign-in is refused */
    public final java.util.Set<String> bannedDevices = ConcurrentHashMap.newKeySet();
    /** ticket -> {userid, gameid, areaid}; gtoken -> userid */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<>();
    private final Map<String, String> gtokens = new ConcurrentHashMap<>();
    /** userid -> awarded order ids not yet reported */
    private final Map<String, List<String>> awards = new ConcurrentHashMap<>();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<String, byte[]> docs = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> commands = new ConcurrentHashMap<>();
    /** The headers of the latest secure post */
    public volatile Map<String, String> lastHeaders;
    /** The share channel config text (JSON) that GShareInterface.initChannelShareEnv downloads from /share/config */
    public volatile String shareConfig = "";

    public PlatformServer() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts on a free port, points the SDK's server settings at it and answers the base URL,
     * http://127.0.0.1:port
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // routes
        server.createContext("/share/config", ex -> reply(ex, 200, shareConfig));
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        com.galmera.offline.config.Config.DOMAIN = base;
        com.galmera.offline.singlegame.Config.LOGIN_URL = base + "/gamesdk/login";
        com.galmera.offline.singlegame.Config.REQUEST_AWARDINFO_URL = base + "/gamesdk/award/info";
        com.galmera.offline.singlegame.Config.REPORT_AWARD_RESULT_URL = base + "/gamesdk/award/report";
        com.galmera.offline.singlegame.Config.REQUEST_UNDELIVERED_ORDERINFO_URL = base + "/gamesdk/order/undelivered";
        com.galmera.offline.singlegame.Config.REPORT_ORDER_RESULT_URL = base + "/gamesdk/order/report";
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBase() {
        return base;
    }

    /** Marks an order paid: it is then an undelivered order of its user */
    public void markPaid(String orderId) {
        orders.get(orderId).paid = true;
    }

    /** Grants a user an award, answered by award info until it is reported */
    public void grantAward(String userId, String orderId) {
        awards.computeIfAbsent(userId, k -> new ArrayList<>()).add(orderId);
    }

    /** Forgets a secure session, so its next secure post is answered with code 18 */
    public void expireToken(String token) {
        keys.remove(token);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        try {
            if (path.equals("/v1/security/publickey")) {
                reply(ex, 200, envelope("0", "", new JSONObject().put("key",
                        Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded())).toString()));
            } else if (path.equals("/v1/security/handshake")) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                Map<String, String> params = parseForm(new String(rsa.doFinal(Base64.getDecoder().decode(
                        new String(body, StandardCharsets.UTF_8))), StandardCharsets.UTF_8));
                String token = UUID.randomUUID().toString().replace("-", "");
                keys.put(token, params.get("randkey"));
                reply(ex, 200, envelope("0", "", des3(Cipher.ENCRYPT_MODE, params.get("randkey"),
                        new JSONObject().put("token", token).toString())));
            } else if (path.equals("/v1/gchannel/pay/orderstatus")) {
                Order order = orders.get(query.get("orderid"));
                if (order == null) {
                    reply(ex, 200, envelope("1004", "order not found", ""));
                } else {
                    reply(ex, 200, envelope("0", "", new JSONObject().put("orderid", query.get("orderid"))
                            .put("status", order.paid ? "1" : "0").toString()));
                }
            } else if (path.equals("/v1/gchannel/pay/web")) {
                payWeb(ex, query);
            } else if (path.startsWith("/gamesdk/")) {
                gameServer(ex, path, query, body);
            } else if (path.startsWith("/v1/")) {
                secure(ex, path, body);
            } else {
                reply(ex, 404, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, envelope("500", String.valueOf(e), ""));
        }
    }

    /**
     * The pay web page: the order 3DES-decrypted from cipher under the token's randkey, checked
     * against sign (MD5 of its sorted plain "key=value&..." text and the randkey), recorded unpaid
     * and shown with the page's two buttons.
     */
    private void payWeb(HttpExchange ex, Map<String, String> query) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        String key = keys.get(query.getOrDefault("token", ""));
        if (key == null) {
            reply(ex, 403, "<html><body>unknown token</body></html>");
            return;
        }
        Map<String, String> fields = new TreeMap<>(parseForm(des3(Cipher.DECRYPT_MODE, key, query.get("cipher"))));
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            plain.append(plain.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        String sign = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest((plain + key).getBytes(StandardCharsets.UTF_8))));
        if (!sign.equals(query.get("sign"))) {
            reply(ex, 403, "<html><body>bad sign</body></html>");
            return;
        }
        String orderId = fields.get("orderid");
        orders.putIfAbsent(orderId, new Order(fields));
        reply(ex, 200, "<html><head><meta charset=\"utf-8\"></head><body><p>order " + orderId + ", product "
                + fields.get("productid") + ", area " + fields.get("areaid") + ", user " + fields.get("userid")
                + "</p><button onclick=\"gameplus.closeWindow(0, '" + orderId + "')\">paid</button>"
                + "<button onclick=\"gameplus.closeWindow(-1, '" + orderId + "')\">cancel</button></body></html>");
    }

    /** A secure post: a 3DES form body under the token's randkey, answered with 3DES data */
    private void secure(HttpExchange ex, String path, byte[] body) throws Exception {
        String token = ex.getRequestHeaders().getFirst("X-TOKEN");
        String key = token == null ? null : keys.get(token);
        if (key == null) {
            reply(ex, 200, envelope("18", "token expired", ""));
            return;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toUpperCase(), v.get(0)));
        lastHeaders = headers;
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, String> params = parseForm(text.isEmpty() ? "" : des3(Cipher.DECRYPT_MODE, key, text));
        String userId = sessionUsers.get(token);
        JSONObject data = new JSONObject();
        switch (path) {
            case "/v1/user/guestlogin": {
                String deviceId = headers.getOrDefault("X-DEVICEID", "");
                if (bannedDevices.contains(deviceId)) {
                    reply(ex, 200, envelope("-10869602", "该设备已被禁止登录", ""));
                    return;
                }
                userId = deviceUsers.computeIfAbsent(deviceId, k -> String.valueOf(10000 + deviceUsers.size()));
                sessionUsers.put(token, userId);
                data.put("userid", userId).put("guest", "1");
                break;
            }
            case "/v1/user/ticket": {
                if (userId == null) {
                    reply(ex, 200, envelope("1001", "not signed in", ""));
                    return;
                }
                String ticket = UUID.randomUUID().toString().replace("-", "");
                tickets.put(ticket, new String[]{userId, params.get("gameid"), params.get("areaid")});
                data.put("ticket", ticket).put("userid", userId);
                break;
            }
            case "/v1/config/product":
                data.put("productlist", new JSONArray()
                        .put(new JSONObject().put("productid", "p1").put("price", "6").put("name", "60 coins"))
                        .put(new JSONObject().put("productid", "p2").put("price", "30").put("name", "300 coins")));
                break;
            case "/v1/config/area":
                data.put("arealist", new JSONArray()
                        .put(new JSONObject().put("areaid", "1").put("name", "area 1"))
                        .put(new JSONObject().put("areaid", "2").put("name", "area 2")));
                break;
            case "/v1/extend": {
                String command = params.remove("command");
                commands.put(command, params);
                data.put("command", command);
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    data.put(entry.getKey(), entry.getValue());
                }
                break;
            }
            default:
                reply(ex, 404, envelope("404", "no such api", ""));
                return;
        }
        reply(ex, 200, envelope("0", "", des3(Cipher.ENCRYPT_MODE, key, data.toString())));
    }

    private void gameServer(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws Exception {
        if (path.equals("/gamesdk/login")) {
            String[] ticket = tickets.remove(query.getOrDefault("ticket", ""));
            if (ticket == null || !ticket[1].equals(query.get("appid"))) {
                reply(ex, 200, envelope("1001", "invalid ticket", ""));
                return;
            }
            String gtoken = UUID.randomUUID().toString().replace("-", "");
            gtokens.put(gtoken, ticket[0]);
            reply(ex, 200, envelope("0", "", new JSONObject().put("userid", ticket[0]).put("gtoken", gtoken)
                    .put("docurl", base + "/gamesdk/doc/" + ticket[0]).toString()));
            return;
        }
        if (path.startsWith("/gamesdk/doc/")) {
            String userId = gtokens.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token")));
            if (userId == null || !path.equals("/gamesdk/doc/" + userId)) {
                reply(ex, 401, "unauthorized");
            } else if (ex.getRequestMethod().equals("PUT")) {
                docs.put(userId, body);
                reply(ex, 200, "saved " + body.length);
            } else if (docs.containsKey(userId)) {
                replyBytes(ex, 200, docs.get(userId));
            } else {
                reply(ex, 404, "no save data");
            }
            return;
        }
        Map<String, String> params = path.contains("/report") ? parseForm(new String(body, StandardCharsets.UTF_8)) : query;
        String userId = gtokens.get(params.getOrDefault("gtoken", ""));
        if (userId == null) {
            reply(ex, 200, envelope("1002", "invalid gtoken", ""));
            return;
        }
        List<String> undelivered = new ArrayList<>();
        for (Map.Entry<String, Order> entry : orders.entrySet()) {
            Order order = entry.getValue();
            if (order.paid && userId.equals(order.fields.get("userid"))) {
                undelivered.add(entry.getKey());
            }
        }
        List<String> awarded = awards.computeIfAbsent(userId, k -> new ArrayList<>());
        switch (path) {
            case "/gamesdk/award/info":
            case "/gamesdk/order/undelivered": {
                JSONArray list = new JSONArray();
                for (String orderId : path.equals("/gamesdk/award/info") ? awarded : undelivered) {
                    Order order = orders.get(orderId);
                    list.put(new JSONObject().put("orderId", orderId)
                            .put("productId", order == null ? "" : order.fields.get("productid")));
                }
                reply(ex, 200, envelope("0", "", new JSONObject().put("productList", list).toString()));
                break;
            }
            case "/gamesdk/award/report":
            case "/gamesdk/order/report": {
                JSONArray list = new JSONArray(params.getOrDefault("orderList", "[]"));
                for (int i = 0; i < list.length(); i++) {
                    String orderId = list.getJSONObject(i).getString("orderId");
                    if (path.equals("/gamesdk/award/report")) {
                        awarded.remove(orderId);
                    } else if (undelivered.contains(orderId)) {
                        orders.remove(orderId);
                    }
                }
                reply(ex, 200, envelope("0", "reported " + list.length(), ""));
                break;
            }
            default:
                reply(ex, 404, envelope("404", "no such api", ""));
        }
    }

    static String envelope(String code, String message, String data) {
        try {
            return new JSONObject().put("code", code).put("message", message).put("data", data).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 3DES as the SDK's protocol has it: DESede/ECB/PKCS5Padding, 24-byte key, Base64 text */
    static String des3(int mode, String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24), "DESede"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int status, String text) throws IOException {
        replyBytes(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    static void replyBytes(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
