/*
 * Stand-in for the app's account server, written from this app's calls in
 * com.pridenor.temperature.Utils.NetworkUtils.NetworkUtils (paths from Constants). It keeps users
 * (phone -> password), SMS codes, tokens and every body it is sent in memory, and answers each
 * request with the JSON body NetworkUtils reads: {"code":200,"msg":"success","data":...}, a new
 * token in the X-JWT response header, and the token checked from the x-jwt request header where
 * NetworkUtils sends one. Msgs are single words: NetworkUtils drops any msg with white space.
 * Plain JDK plus fastjson, no android classes; listens on 127.0.0.1 only.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {

    private static final String FIRMWARE_FILE = "firmware.bin";

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, String> users = new ConcurrentHashMap<>();       // phone -> password
    private final Map<String, String> codes = new ConcurrentHashMap<>();       // phone -> last SMS code
    private final Map<String, String> smsTokens = new ConcurrentHashMap<>();   // token from /sms -> phone
    private final Map<String, String> tokens = new ConcurrentHashMap<>();      // signed-in token -> phone
    private final Map<String, List<Map<String, Object>>> received = new ConcurrentHashMap<>();
    private final Set<String> failNext = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private volatile String firmwareVersion;
    private volatile byte[] firmware;

    private AccountServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static AccountServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final AccountServer accountServer = new AccountServer(httpServer);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    accountServer.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        httpServer.start();
        return accountServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last sent to phone, or null. */
    /** Registers a phone with its password, as SMS sign-in and register would. */
    public void addUser(String phone, String password) {
        users.put(phone, password);
    }

    public String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Bodies posted to path, oldest first; each also holds the sender's "phone". */
    public List<Map<String, Object>> received(String path) {
        List<Map<String, Object>> list = received.get(path);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public void setFirmware(String version, byte[] bytes) {
        firmwareVersion = version;
        firmware = bytes;
    }

    /** The next request to path is answered with a failure. */
    public void failNext(String path) {
        failNext.add(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String jwt = exchange.getRequestHeaders().getFirst("x-jwt");
        String phone = jwt == null ? null : tokens.get(jwt);

        if (failNext.remove(path)) {
            reply(exchange, 500, "failed", null, null);
        } else if (path.equals("/app_user/sms")) {
            String smsPhone = param(query, "phone");
            String code = String.valueOf(100000 + random.nextInt(900000));
            codes.put(smsPhone, code);
            System.out.println("SMS code for " + smsPhone + ": " + code);
            String token = newToken();
            smsTokens.put(token, smsPhone);
            reply(exchange, 200, "success", null, token);
        } else if (path.equals("/app_user/sms_sign_in")) {
            String smsPhone = jwt == null ? null : smsTokens.get(jwt);
            if (smsPhone == null) {
                reply(exchange, 401, "invalid_token", null, null);
            } else if (!param(query, "captcha").equals(codes.get(smsPhone))) {
                reply(exchange, 400, "wrong_captcha", null, null);
            } else {
                smsTokens.remove(jwt);
                String token = newToken();
                tokens.put(token, smsPhone);
                reply(exchange, 200, "success", users.containsKey(smsPhone), token);
            }
        } else if (path.equals("/app_user/sign_in")) {
            String password = users.get(param(query, "username"));
            if (password == null) {
                reply(exchange, 400, "unknown_user", null, null);
            } else if (!password.equals(param(query, "password"))) {
                reply(exchange, 400, "wrong_password", null, null);
            } else {
                String token = newToken();
                tokens.put(token, param(query, "username"));
                reply(exchange, 200, "success", null, token);
            }
        } else if (path.startsWith("/files/")) {
            byte[] bytes = firmware;
            if (bytes == null || !path.equals("/files/" + FIRMWARE_FILE)) {
                send(exchange, 404, new byte[0]);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(exchange, 200, bytes);
            }
        } else if (!path.equals("/firmware") && !path.equals("/app_user/register") && !path.equals("/status")
                && !path.equals("/app_user/feedback") && !path.equals("/firmware/upgrade_log")) {
            reply(exchange, 404, "not_found", null, null);
        } else if (phone == null) {
            reply(exchange, 401, "invalid_token", null, null);
        } else if (path.equals("/firmware")) {
            if (firmware == null) {
                reply(exchange, 404, "no_firmware", null, null);
            } else {
                String host = exchange.getRequestHeaders().getFirst("Host");
                JSONObject data = new JSONObject(true);
                data.put("version", firmwareVersion);
                data.put("rawPath", "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/files/" + FIRMWARE_FILE);
                reply(exchange, 200, "success", data, null);
            }
        } else {
            JSONObject body = JSON.parseObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
            if (body == null) {
                body = new JSONObject();
            }
            if (path.equals("/app_user/register")) {
                if (body.getString("password") == null) {
                    reply(exchange, 400, "no_password", null, null);
                    return;
                }
                users.put(phone, body.getString("password"));
            }
            Map<String, Object> entry = new HashMap<String, Object>(body);
            entry.put("phone", phone);
            List<Map<String, Object>> list = received.get(path);
            if (list == null) {
                received.putIfAbsent(path, Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
                list = received.get(path);
            }
            list.add(entry);
            reply(exchange, 200, "success", null, null);
        }
    }

    private void reply(HttpExchange exchange, int code, String msg, Object data, String token) throws IOException {
        JSONObject body = new JSONObject(true);
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        String contentType = "application/json;charset=UTF-8";
        if (token != null) {
            // HttpServer writes every header name as "X-jwt", while NetworkUtils looks the token up
            // as exactly "X-JWT" (a case-sensitive map on a plain JVM), so that line goes out whole
            // behind the content type.
            contentType += "\r\nX-JWT: " + token;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().get("Content-Type").set(0, contentType);
        send(exchange, 200, JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream outputStream = exchange.getResponseBody();
        outputStream.write(bytes);
        outputStream.close();
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String param(Map<String, String> query, String name) {
        String value = query.get(name);
        return value == null ? "" : value;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        return outputStream.toByteArray();
    }

    /** java standin.server.AccountServer [port [firmware-file version]] */
    public static void main(String[] args) throws IOException {
        AccountServer accountServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 6991);
        if (args.length > 2) {
            accountServer.setFirmware(args[2], Files.readAllBytes(Paths.get(args[1])));
        }
        System.out.println("Account server stand-in listening on http://127.0.0.1:" + accountServer.port());
    }
}
