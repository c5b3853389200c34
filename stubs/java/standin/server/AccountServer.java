/*
 * Stand-in for the app's account server, written from this app's calls in
 * com.pridenor.temperature.Utils.NetworkUtils.NetworkUtils (paths from Constants). It keeps users
 * (phone -> password), SMS codes, tokens and every body it is sent in memory, and answers each
 * request with the JSON body NetworkUtils reads: {"code":200,"msg":"success","data":...}, a new
 * token in the X-JWT response header, and the token checked from the x-jwt request header where
 * NetworkUtils sends one. Msgs are single words: NetworkUtils drops any msg with white space.
 * A small HTTP/1.1 server on a plain socket (one request per connection), so that header names go
 * out exactly as written: NetworkUtils looks the token up as "X-JWT", case-sensitively. Plain JDK
 * plus fastjson, no android classes; listens on 127.0.0.1 only.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

/**
 * Each accepted connection gets its own thread, which parses one request with read and answers it
 * through handle, whose branch is chosen by path; a path armed by failNext is consumed and
 * answered with code 500 before any other check. The token from /app_user/sms opens only
 * /app_user/sms_sign_in, which swaps it for a signed-in token, as /app_user/sign_in also gives.
 * /firmware, /status, /app_user/register, /app_user/feedback and /firmware/upgrade_log need a
 * signed-in token. Every body handle accepts on those paths, except on /firmware, is kept for
 * received(path). addUser, lastCode, failNext and setFirmware let the caller set and inspect that
 * state between requests. stop ends the accept loop by closing the socket.
 */
public class AccountServer {

    private static final String FIRMWARE_FILE = "firmware.bin";

    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private final Random random = new Random();
    private final Map<String, String> users = new ConcurrentHashMap<>();       // phone -> password
    private final Map<String, String> codes = new ConcurrentHashMap<>();       // phone -> last SMS code
    private final Map<String, String> smsTokens = new ConcurrentHashMap<>();   // token from /sms -> phone
    private final Map<String, String> tokens = new ConcurrentHashMap<>();      // signed-in token -> phone
    private final Map<String, List<Map<String, Object>>> received = new ConcurrentHashMap<>();
    private final Set<String> failNext = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private volatile String firmwareVersion;
    private volatile byte[] firmware;

    /** One request as read off the socket; header names in lower case. */
    private static class Request {
        String path;
        Map<String, String> query;
        Map<String, String> headers = new HashMap<>();
        byte[] body;
    }

    private AccountServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "account-server");
        acceptThread.setDaemon(true);
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static AccountServer start(int port) throws IOException {
        AccountServer accountServer = new AccountServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        accountServer.acceptThread.start();
        return accountServer;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Registers a phone with its password, as SMS sign-in and register would. */
    public void addUser(String phone, String password) {
        users.put(phone, password);
    }

    /** The code last sent to phone, or null. */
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

    private void accept() {
        while (true) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return; // closed by stop()
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Request request = read(socket.getInputStream());
                        if (request != null) {
                            handle(request, socket.getOutputStream());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }).start();
        }
    }

    /** Reads the request line, the headers and a body of Content-Length bytes; null at end of stream. */
    private static Request read(InputStream inputStream) throws IOException {
        String line = readLine(inputStream);
        if (line == null || line.isEmpty()) {
            return null;
        }
        Request request = new Request();
        String target = line.split(" ")[1];
        int q = target.indexOf('?');
        request.path = q < 0 ? target : target.substring(0, q);
        request.query = query(q < 0 ? null : target.substring(q + 1));
        while ((line = readLine(inputStream)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        String length = request.headers.get("content-length");
        request.body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(inputStream).readFully(request.body);
        return request;
    }

    private static String readLine(InputStream inputStream) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = inputStream.read()) != '\n') {
            if (b == -1) {
                return line.size() == 0 ? null : line.toString("ISO-8859-1");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private void handle(Request request, OutputStream out) throws IOException {
        String path = request.path;
        Map<String, String> query = request.query;
        String jwt = request.headers.get("x-jwt");
        String phone = jwt == null ? null : tokens.get(jwt);

        if (failNext.remove(path)) {
            reply(out, 500, "failed", null, null);
        } else if (path.equals("/app_user/sms")) {
            String smsPhone = param(query, "phone");
            String code = String.valueOf(100000 + random.nextInt(900000));
            codes.put(smsPhone, code);
            System.out.println("SMS code for " + smsPhone + ": " + code);
            String token = newToken();
            smsTokens.put(token, smsPhone);
            reply(out, 200, "success", null, token);
        } else if (path.equals("/app_user/sms_sign_in")) {
            String smsPhone = jwt == null ? null : smsTokens.get(jwt);
            if (smsPhone == null) {
                reply(out, 401, "invalid_token", null, null);
            } else if (!param(query, "captcha").equals(codes.get(smsPhone))) {
                reply(out, 400, "wrong_captcha", null, null);
            } else {
                smsTokens.remove(jwt);
                String token = newToken();
                tokens.put(token, smsPhone);
                reply(out, 200, "success", users.containsKey(smsPhone), token);
            }
        } else if (path.equals("/app_user/sign_in")) {
            String password = users.get(param(query, "username"));
            if (password == null) {
                reply(out, 400, "unknown_user", null, null);
            } else if (!password.equals(param(query, "password"))) {
                reply(out, 400, "wrong_password", null, null);
            } else {
                String token = newToken();
                tokens.put(token, param(query, "username"));
                reply(out, 200, "success", null, token);
            }
        } else if (path.startsWith("/files/")) {
            byte[] bytes = firmware;
            if (bytes == null || !path.equals("/files/" + FIRMWARE_FILE)) {
                send(out, "404 Not Found", "text/plain", null, new byte[0]);
            } else {
                send(out, "200 OK", "application/octet-stream", null, bytes);
            }
        } else if (!path.equals("/firmware") && !path.equals("/app_user/register") && !path.equals("/status")
                && !path.equals("/app_user/feedback") && !path.equals("/firmware/upgrade_log")) {
            reply(out, 404, "not_found", null, null);
        } else if (phone == null) {
            reply(out, 401, "invalid_token", null, null);
        } else if (path.equals("/firmware")) {
            if (firmware == null) {
                reply(out, 404, "no_firmware", null, null);
            } else {
                String host = request.headers.get("host");
                JSONObject data = new JSONObject(true);
                data.put("version", firmwareVersion);
                data.put("rawPath", "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/files/" + FIRMWARE_FILE);
                reply(out, 200, "success", data, null);
            }
        } else {
            JSONObject body = JSON.parseObject(new String(request.body, "UTF-8"));
            if (body == null) {
                body = new JSONObject();
            }
            if (path.equals("/app_user/register")) {
                if (body.getString("password") == null) {
                    reply(out, 400, "no_password", null, null);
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
            reply(out, 200, "success", null, null);
        }
    }

    /** The JSON answer, always over HTTP 200: NetworkUtils reads the outcome from its code. */
    private void reply(OutputStream out, int code, String msg, Object data, String token) throws IOException {
        JSONObject body = new JSONObject(true);
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        send(out, "200 OK", "application/json;charset=UTF-8", token,
                JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes("UTF-8"));
    }

    private static void send(OutputStream out, String status, String contentType, String token, byte[] bytes) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + "\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(bytes.length).append("\r\n");
        if (token != null) {
            head.append("X-JWT: ").append(token).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        out.write(bytes);
        out.flush();
    }

    /** A JWT-like token; its leading letters keep org.json from reading it as a number. */
    private static String newToken() {
        return "jwt" + UUID.randomUUID().toString().replace("-", "");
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

    /** java standin.server.AccountServer [port [firmware-file version]] */
    public static void main(String[] args) throws Exception {
        AccountServer accountServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 6991);
        if (args.length > 2) {
            accountServer.setFirmware(args[2], Files.readAllBytes(Paths.get(args[1])));
        }
        System.out.println("Account server stand-in listening on http://127.0.0.1:" + accountServer.port());
        accountServer.acceptThread.join();
    }
}
