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
import java.util.UUID;

import org.json.JSONArray;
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
    private final List<String> logs = new ArrayList<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();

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

    /** The logs received, in order, each as "level content". */
    public synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    /** Marks an order paid, as a payment would; only a test calls it. */
    public synchronized void markPaid(String orderNumber) throws JSONException {
        orders.get(orderNumber).put("status", "paid");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        Answer answer;
        synchronized (this) {
            requestPaths.add(path);
            requestParams.add(params);
            try {
                answer = route(path, params);
            } catch (JSONException | RuntimeException e) {
                // A missing or malformed parameter is the client's fault.
                answer = new Answer(400, String.valueOf(e));
            }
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
            case "/cms/panel":
                return json(data.getJSONArray("panels"));
            case "/cms/page":
                return json(data.getJSONObject("pages").opt(params.getOrDefault("pageId", "")));
            case "/cms/content":
                return json(content(params.get("contentId")));
            case "/cms/subcontent":
                JSONObject sub = content(params.get("contentId"));
                return json(sub == null ? null : sub.getJSONObject("sub").opt(params.getOrDefault("contentType", "")));
            case "/cms/categorytree":
                return json(data.getJSONObject("categoryTree").opt(params.getOrDefault("searchFlag", "")));
            case "/cms/categorycontent":
                return search(params.get("categoryId") == null ? null : params, 1, Integer.MAX_VALUE);
            case "/cms/corner":
                return json(data.getJSONArray("corners"));
            case "/cms/resource":
                return json(matching(data.getJSONArray("resources"), params));
            case "/cms/alternate":
                JSONObject alt = content(params.get("contentId"));
                return json(alt == null ? null : alt.getJSONArray("alternates"));
            case "/cms/speechapps":
                return json(data.getJSONArray("speechApps"));
            case "/cms/keywords":
                return json(data.getJSONObject("keywords").opt(params.getOrDefault("categoryId", "")));
            case "/cms/search":
                Map<String, String> filters = new LinkedHashMap<>(params);
                return search(filters, Integer.parseInt(filters.remove("page")), Integer.parseInt(filters.remove("pageSize")));
            case "/upgrade":
                return upgrade(params);
            case "/check":
                return new Answer(200, String.valueOf(matching(data.getJSONArray("check"), params).length() > 0));
            case "/log":
                String line = params.get("level") + " " + params.get("content");
                logs.add(line);
                System.out.println("stand-in log: " + line);
                return new Answer(200, "ok");
            case "/ad/get":
                return json(nonEmpty(matching(data.getJSONArray("ads"), Map.of("at", params.get("at")))));
            case "/ad/report":
                return json(nonEmpty(matching(data.getJSONArray("ads"), Map.of("aid", params.get("aid")))) == null ? null : "ok");
            case "/ad/hot":
                return hotAds();
            case "/pay/scanpay":
            case "/pay/papay":
                return newOrder(path.substring(5), params);
            case "/pay/papayactive":
            case "/pay/papayorder":
            case "/pay/queryorder":
                return json(orders.get(params.get("orderNumber")));
            case "/pay/refund":
                return refund(orders.get(params.get("orderNumber")));
            case "/pay/orderflow":
                return json(matching(new JSONArray(orders.values()), params));
            case "/uc/token":
            case "/uc/userid":
                return userCentre(path, params);
            default:
                if (path.startsWith("/ad/material/")) {
                    return new Answer(200, "material " + path.substring(13));
                }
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

    /** 200 with the value as JSON, or 404 when the data has none. */
    private static Answer json(Object value) {
        return value == null ? new Answer(404, "not found") : new Answer(200, value.toString());
    }

    private JSONObject content(String contentId) throws JSONException {
        JSONArray found = matching(data.getJSONArray("contents"), Map.of("contentId", String.valueOf(contentId)));
        return found.length() == 0 ? null : found.getJSONObject(0);
    }

    /** The items whose fields equal every parameter. */
    private static JSONArray matching(JSONArray items, Map<String, String> params) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean all = true;
            for (Map.Entry<String, String> param : params.entrySet()) {
                all &= param.getValue().equals(item.optString(param.getKey(), null));
            }
            if (all) {
                found.put(item);
            }
        }
        return found;
    }

    /** Page pageNum (from 1) of the contents matching the filters; 404 for no filters or no match. */
    private Answer search(Map<String, String> filters, int pageNum, int pageSize) throws JSONException {
        JSONArray found = filters == null ? new JSONArray() : matching(data.getJSONArray("contents"), filters);
        if (found.length() == 0) {
            return json(null);
        }
        JSONArray page = new JSONArray();
        for (int i = (pageNum - 1) * pageSize; i >= 0 && i < found.length() && page.length() < pageSize; i++) {
            page.put(found.get(i));
        }
        return json(new JSONObject().put("total", found.length()).put("page", pageNum).put("data", page));
    }

    /** The newest version of the kind asked for when it is newer than the one sent. */
    private Answer upgrade(Map<String, String> params) throws JSONException {
        JSONObject newest = data.getJSONObject("upgrade").optJSONObject(params.getOrDefault("upgradeType", ""));
        if (newest == null) {
            return json(null);
        }
        boolean newer = newest.getInt("versionCode") > Integer.parseInt(params.get("versionCode"));
        return json(newer ? new JSONObject(newest.toString()).put("upgrade", true) : new JSONObject().put("upgrade", false));
    }

    private static JSONArray nonEmpty(JSONArray items) {
        return items.length() == 0 ? null : items;
    }

    private Answer hotAds() throws JSONException {
        StringBuilder urls = new StringBuilder();
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            if (ads.getJSONObject(i).getBoolean("hot")) {
                urls.append(baseUrl()).append("/ad/material/").append(ads.getJSONObject(i).getString("material")).append('\n');
            }
        }
        return new Answer(200, urls.toString());
    }

    /** A new order with the request's entries; it stays unpaid. */
    private Answer newOrder(String kind, Map<String, String> params) throws JSONException {
        JSONObject order = new JSONObject(params);
        order.put("orderNumber", "NO" + (orders.size() + 1)).put("kind", kind).put("status", "unpaid");
        orders.put(order.getString("orderNumber"), order);
        return json(order);
    }

    /** Refunds a paid order; an unpaid one can't be refunded (409). */
    private static Answer refund(JSONObject order) throws JSONException {
        if (order == null || !"paid".equals(order.getString("status"))) {
            return order == null ? json(null) : new Answer(409, "order is not paid");
        }
        return json(order.put("status", "refunded"));
    }

    /** A token or user id, only for a client registered with its secret. */
    private Answer userCentre(String path, Map<String, String> params) throws JSONException {
        String secret = data.getJSONObject("clients").optString(params.getOrDefault("clientId", ""), null);
        if (secret == null || !secret.equals(params.get("clientSecret"))) {
            return new Answer(401, "unknown client");
        }
        String user = params.getOrDefault("openId", "") + params.getOrDefault("mobile", "");
        if (path.endsWith("/token")) {
            return new Answer(200, "token-" + UUID.randomUUID());
        }
        return new Answer(200, "user-" + Integer.toHexString(user.hashCode()));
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
