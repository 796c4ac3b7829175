/*
 * Stand-in for the image (scan) system, an outside server: a small HTTP server on localhost.
 * Settings "imageSystem": {"port": 0 (any free port), "clientId", "clientSecret",
 * "files": {"<file id>": "<content>"}}. It checks the token request's sign (md5 hex of client id,
 * secret and timestamp) against its client and issues tokens, answers the receipt page URL (v1 GET,
 * v2 POST with the accounts) and serves a file by id. Replies are JSON {errcode ("0000" = ok),
 * description, data}. Each request is journaled ("imgsys"). Repeated slashes in paths count as one.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

public final class ImageSystemServer {

    private static final String RECEIPT = "/imgsys/bill/erp/bankReceipt/";

    private static HttpServer server;

    private static JSONObject config;

    private static final Map<String, JSONObject> TOKENS = new HashMap<>();

    private ImageSystemServer() {
    }

    public static synchronized void start(JSONObject settings) throws IOException {
        stop();
        config = settings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), settings.getIntValue("port")), 0);
        server.createContext("/", ImageSystemServer::handle);
        // started from a daemon thread, its dispatcher is a daemon too and ends with the run
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        TOKENS.clear();
    }

    /** The server's base URL, ending with a slash. */
    public static synchronized String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // read raw: a target such as "//archivebase/x" would otherwise parse as a host name
        String[] target = exchange.getRequestURI().toString().split("\\?", 2);
        String path = target[0].replaceAll("/+", "/");
        Map<String, String> query = query(target.length > 1 ? target[1] : null);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply;
        byte[] file = null;
        synchronized (ImageSystemServer.class) {
            JSONObject session = TOKENS.get(query.get("access_token"));
            if (path.equals("/archivebase/scan/login/token")) {
                reply = token(JSON.parseObject(body));
            } else if (!path.startsWith(RECEIPT)) {
                reply = error("4004", "no such path " + path);
            } else if (session == null) {
                reply = error("1003", "invalid access token");
            } else if (path.equals(RECEIPT + "bankReceiptPageUrl") || path.equals(RECEIPT + "bankReceiptPageUrl/v2")) {
                JSONObject request = body.isEmpty() ? session : JSON.parseObject(body);
                String page = url() + "imgsys/bill/erp/bankReceipt/page?access_token=" + query.get("access_token")
                        + "&phone=" + encode(request.getString("fphoneNumber"));
                if (path.endsWith("/v2")) {
                    page += "&bankAccounts=" + encode(request.getString("bankAccounts")) + "&accountNames=" + encode(request.getString("accountNames"));
                }
                reply = ok("bankReceiptPageUrl", page);
            } else if (path.equals(RECEIPT + "view") && config.getJSONObject("files") != null
                    && config.getJSONObject("files").containsKey(query.get("fileId"))) {
                file = config.getJSONObject("files").getString(query.get("fileId")).getBytes(StandardCharsets.UTF_8);
                reply = ok("fileId", query.get("fileId"));
            } else {
                reply = error("4004", "no file " + query.get("fileId"));
            }
            Journal.add("imgsys", "path", path, "errcode", reply.getString("errcode"));
        }
        byte[] out = file != null ? file : reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", file != null ? "application/octet-stream" : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders("4004".equals(reply.getString("errcode")) ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject token(JSONObject request) {
        if (request == null || !config.getString("clientId").equals(request.getString("clientId"))) {
            return error("1001", "unknown client");
        }
        String sign = DigestUtils.md5Hex(request.getString("clientId") + config.getString("clientSecret") + request.getString("timestamp"));
        if (!sign.equals(request.getString("sign"))) {
            return error("1002", "sign check failed");
        }
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, request);
        return ok("accessToken", token);
    }

    private static JSONObject ok(String key, String value) {
        JSONObject data = new JSONObject();
        data.put(key, value);
        JSONObject reply = error("0000", "success");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject error(String code, String description) {
        JSONObject reply = new JSONObject();
        reply.put("errcode", code);
        reply.put("description", description);
        return reply;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
