package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's back-end services, on this machine only: a plain HTTP server on
 * 127.0.0.1 and port 0 that answers from the data in stubs/data/backend.json. /boot answers every
 * service address with this server's own base URL.
 */
public class StandInBackend {
    /** Service address keys and the path under which this server plays each service. */
    private static final String[][] SERVICES = {
        {"OTTLOGIN.DEVICELOGIN", "/login"}, {"CMS", "/cms"}, {"LOG", "/log"}, {"AD", "/ad"},
        {"UPGRADE", "/upgrade"}, {"PAY", "/pay"}, {"CHECK", "/check"}, {"UC", "/uc"},
    };

    private final JSONObject data;
    private final HttpServer server;
    private final List<String> requestPaths = new ArrayList<>();
    private final List<Map<String, String>> requestParams = new ArrayList<>();

    /** An answer: HTTP status and body. */
    private static class Answer {
        final int status;
        final byte[] body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    public StandInBackend() throws IOException, JSONException {
        data = new JSONObject(new String(
            Files.readAllBytes(Paths.get("stubs/data/backend.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The parameters of the last request to path, or null when none came. */
    public synchronized Map<String, String> lastRequest(String path) {
        for (int i = requestPaths.size() - 1; i >= 0; i--) {
            if (requestPaths.get(i).equals(path)) {
                return requestParams.get(i);
            }
        }
        return null;
    }

    /** How many requests came to path. */
    public synchronized int requestCount(String path) {
        int count = 0;
        for (String p : requestPaths) {
            if (p.equals(path)) {
                count++;
            }
        }
        return count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        synchronized (this) {
            requestPaths.add(path);
            requestParams.add(params);
        }
        Answer answer;
        try {
            answer = route(path, params);
        } catch (JSONException | RuntimeException e) {
            answer = new Answer(500, String.valueOf(e));
        }
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer route(String path, Map<String, String> params) throws JSONException {
        switch (path) {
            case "/boot":
                return boot();
            case "/login":
                return login(params);
            default:
                return new Answer(404, "no such service: " + path);
        }
    }

    private Answer boot() {
        StringBuilder lines = new StringBuilder();
        for (String[] service : SERVICES) {
            lines.append(service[0]).append('=').append(baseUrl()).append(service[1]).append('\n');
        }
        return new Answer(200, lines.toString());
    }

    private Answer login(Map<String, String> params) throws JSONException {
        JSONObject answer = new JSONObject();
        String secret = data.getJSONObject("apps").optString(params.getOrDefault("appKey", ""), null);
        if (secret == null) {
            answer.put("status", "1001").put("message", "unknown appKey");
        } else if (!secret.equals(params.get("appSecret"))) {
            answer.put("status", "1002").put("message", "appSecret does not match");
        } else {
            answer.put("status", "0").put("message", "success")
                .put("deviceid", params.get("deviceId")).put("loginmac", params.get("mac"));
        }
        return new Answer(200, answer.toString());
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
