/*
 * Starts one loopback HTTPS server whose handler rereads the data file on every request and routes
 * by Host header and path, either to logo files, to Frankfurter-style rate history built by
 * dividing EUR rates, or to key-guarded PostgREST-style table reads.
 */
package com.ixlenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the three outside services that VvPrices calls, which cannot be had here: the
 * price backend (a REST API over the tables exchange_rates and crypto_prices), the FX-history
 * API at api.frankfurter.dev and the coin-logo hosts. One HTTPS server answers all three from a
 * data file that it reads again on each request:
 *
 * <pre>
 * {"key": "…",                                   the backend's key (401 without it)
 *  "exchange_rates": [{…row…}], "crypto_prices": [{…row…}],
 *  "fx": {"2026-12-01": {"USD": 1.05, …}, …},     daily rates per 1 EUR
 *  "logos": {"/coins/images/1/large/btc.png": "btc.png"}}   logo path → file beside the data file
 * </pre>
 *
 * The fixed host names reach it through the JVM's hosts file (-Djdk.net.hosts.file); its
 * certificate is in the keystore given by -Djavax.net.ssl.keyStore, which only that JVM trusts.
 */
public final class PriceServer {

    private PriceServer() {}

    /** Serves the data file on 127.0.0.1:port; a server already bound there is left running. */
    public static void start(File data, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException running) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                answer(exchange, new JSONObject(new String(Files.readAllBytes(data.toPath()),
                        StandardCharsets.UTF_8)), data.getAbsoluteFile().getParentFile());
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, JSONObject data, File folder) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (host.equals("coin-images.coingecko.com") || host.equals("assets.coingecko.com")) {
            String file = data.optJSONObject("logos") == null ? "" : data.optJSONObject("logos").optString(path);
            File image = new File(folder, file);
            if (file.isEmpty() || !image.isFile()) send(exchange, 404, new byte[0], "text/plain");
            else send(exchange, 200, Files.readAllBytes(image.toPath()), "image/png");
        } else if (host.equals("api.frankfurter.dev") && path.startsWith("/v1/") && path.contains("..")) {
            String[] range = path.substring(4).split("\\.\\.", -1);
            json(exchange, 200, history(data.optJSONObject("fx"), range[0], range[1],
                    query.getOrDefault("base", "EUR"), query.get("symbols")));
        } else if (path.startsWith("/rest/v1/") && data.has(path.substring(9))) {
            String key = data.optString("key");
            if (!key.equals(exchange.getRequestHeaders().getFirst("apikey"))
                    || !("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                json(exchange, 401, new JSONObject().put("message", "Invalid API key"));
            } else {
                json(exchange, 200, select(data.getJSONArray(path.substring(9)), query));
            }
        } else {
            send(exchange, 404, new byte[0], "text/plain");
        }
    }

    /** The table's rows filtered by col=in.(…), ordered by order=col.asc|desc, cut to limit, projected to select. */
    private static JSONArray select(JSONArray table, Map<String, String> query) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < table.length(); i++) rows.add(table.getJSONObject(i));
        for (Map.Entry<String, String> filter : query.entrySet()) {
            // Only the in.(…) operator is applied here, so a filter such as eq. or gt. is skipped
            // and keeps every row, whereas PostgREST applies those operators.
            if (!filter.getValue().startsWith("in.(")) continue;
            String list = filter.getValue().substring(4, filter.getValue().length() - 1);
            List<String> wanted = Arrays.asList(list.split(","));
            rows.removeIf(row -> !wanted.contains(row.optString(filter.getKey())));
        }
        if (query.containsKey("order")) {
            String[] order = query.get("order").split("\\.");
            // Values are compared as strings even in numeric columns, so 10 sorts before 9, unlike
            // PostgREST, which orders by the column's type.
            rows.sort((a, b) -> a.optString(order[0]).compareTo(b.optString(order[0])));
            if (order.length > 1 && order[1].equals("desc")) Collections.reverse(rows);
        }
        if (query.containsKey("limit")) {
            rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(query.get("limit"))));
        }
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            JSONObject picked = new JSONObject();
            for (String column : query.getOrDefault("select", "*").split(",")) {
                if (column.equals("*")) picked = row;
                else if (row.has(column)) picked.put(column, row.get(column));
            }
            out.put(picked);
        }
        return out;
    }

    /** Daily base→symbol rates from start to end (or the latest day), from the EUR-based rates. */
    private static JSONObject history(JSONObject fx, String start, String end, String base, String symbol)
            throws Exception {
        Map<String, JSONObject> days = new TreeMap<>();
        Iterator<String> keys = fx == null ? Collections.<String>emptyIterator() : fx.keys();
        while (keys.hasNext()) {
            String day = keys.next();
            if (day.compareTo(start) < 0 || (!end.isEmpty() && day.compareTo(end) > 0)) continue;
            JSONObject eur = fx.getJSONObject(day);
            double from = base.equals("EUR") ? 1 : eur.optDouble(base, 0);
            // The symbols value is treated as one currency code, so a list such as USD,GBP matches
            // no key and yields no days, and a missing symbols throws a NullPointerException and a
            // 500 once any day is in range, while Frankfurter returns each listed currency, or all
            // of them.
            double to = symbol.equals("EUR") ? 1 : eur.optDouble(symbol, 0);
            if (from > 0 && to > 0) {
                days.put(day, new JSONObject().put(symbol, Math.round(to / from * 1e5) / 1e5));
            }
        }
        List<String> dates = new ArrayList<>(days.keySet());
        return new JSONObject().put("amount", 1.0).put("base", base)
                .put("start_date", dates.isEmpty() ? start : dates.get(0))
                .put("end_date", dates.isEmpty() ? end : dates.get(dates.size() - 1))
                .put("rates", new JSONObject(days));
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
