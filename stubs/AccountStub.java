// STAND-IN for the Remuter account service (sign-in), which can't be had here. Not the real
// service: a plain replacement on loopback with its accounts and devices from accounts.txt.
// Run: java stubs/AccountStub.java [port] [data file]   (defaults: 11240, stubs/accounts.txt)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountStub {
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, List<String[]>> devices = new HashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11240;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/accounts.txt");
        for (String line : Files.readAllLines(data)) {
            String[] f = line.trim().split("\\s+", 4);
            if (f[0].equals("account") && f.length >= 3) passwords.put(f[1], f[2]);
            if (f[0].equals("device") && f.length == 4)
                devices.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[] {f[3], f[2]});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login", AccountStub::login);
        server.createContext("/logout", ex -> {
            String token = token(ex);
            if (token != null) tokens.remove(token);
            send(ex, 200, "{}");
        });
        server.createContext("/devices", AccountStub::devices);
        server.start();
        System.out.println("Account service stand-in on http://127.0.0.1:" + port);
    }

    static void login(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String email = field(body, "email"), password = field(body, "password");
        if (email == null || password == null || !password.equals(passwords.get(email))) {
            send(ex, 401, "{\"error\":\"Wrong email or password.\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        send(ex, 200, "{\"email\":\"" + esc(email) + "\",\"token\":\"" + token + "\"}");
    }

    static void devices(HttpExchange ex) throws IOException {
        String token = token(ex);
        String email = token == null ? null : tokens.get(token);
        if (email == null) {
            send(ex, 401, "{\"error\":\"Session expired. Please sign in again.\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{\"devices\":[");
        for (String[] d : devices.getOrDefault(email, List.of())) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"name\":\"").append(esc(d[0])).append("\",\"hostId\":\"").append(esc(d[1])).append("\"}");
        }
        send(ex, 200, json.append("]}").toString());
    }

    static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    /** A string field of a flat JSON object; enough for the login body. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
