package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * Starts, once per JVM, the stand-ins for the four servers the app talks to, on the sample data in
 * stubs/data: the charts service (bitcoincharts.com), the exchange's REST API (www.bitstamp.net),
 * its live trades (ws.pusherapp.com) and the options service (options-api.example). Each listens
 * where the hosts file of -Djdk.net.hosts.file puts its name; the HTTPS ones use the key in the
 * store of -Djavax.net.ssl.trustStore, which the app trusts.
 */
public final class StandIns {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Path DATA = Paths.get("stubs", "data");
    private static final Map<String, Integer> INTERVALS = Map.of("5-min", 300, "Hourly", 3600, "2-hour", 7200);

    public static Market market;
    public static OptionsService options;
    public static LiveTrades liveTrades;

    public static synchronized void start() throws Exception {
        if (market != null) {
            return;
        }
        market = new Market(Files.readAllLines(DATA.resolve("trades.csv")), System.currentTimeMillis() / 1000);
        options = new OptionsService();
        loadSampleOptions();
        SSLContext ssl = sslContext();

        HttpServer charts = HttpServer.create(address("bitcoincharts.com", 80), 0);
        charts.createContext("/charts/chart.json", StandIns::charts);
        charts.start();

        HttpsServer exchange = HttpsServer.create(address("www.bitstamp.net", 443), 0);
        exchange.setHttpsConfigurator(new HttpsConfigurator(ssl));
        exchange.createContext("/api/transactions/", StandIns::transactions);
        exchange.start();

        HttpsServer optionsServer = HttpsServer.create(address("options-api.example", 443), 0);
        optionsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        optionsServer.createContext("/api/", options);
        optionsServer.start();

        liveTrades = new LiveTrades(address("ws.pusherapp.com", 80), market);
        liveTrades.start();
    }

    /** Puts the sample odds, addresses and options back, moved in time with the market. */
    public static void loadSampleOptions() throws IOException {
        options.load(new String(Files.readAllBytes(DATA.resolve("options.json")), StandardCharsets.UTF_8), market.shift);
    }

    private static InetSocketAddress address(String host, int port) throws IOException {
        return new InetSocketAddress(InetAddress.getByName(host), port);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // Conscrypt, as in the app: the JDK's own TLS breaks once Robolectric puts Conscrypt first
        // among the security providers.
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** chart.json?...&r=DAYS&i=INTERVAL: rows of bars over the last days. */
    private static void charts(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Integer interval = INTERVALS.get(query.get("i"));
        if (interval == null || query.get("r") == null) {
            send(exchange, 400, "");
            return;
        }
        List<List<Object>> rows = new ArrayList<>();
        for (double[] bar : market.bars(interval, Integer.parseInt(query.get("r")))) {
            List<Object> row = new ArrayList<>();
            row.add((long) bar[0]);
            for (int i = 1; i < bar.length; i++) {
                row.add(bar[i]);
            }
            rows.add(row);
        }
        send(exchange, 200, MAPPER.writeValueAsString(rows));
    }

    /** api/transactions/: the trades of the last hour, newest first, as the exchange sends them. */
    private static void transactions(HttpExchange exchange) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        // The query is ignored and the answer always covers the last hour, whereas the exchange's
        // API takes a time parameter choosing the span, with an hour as the default.
        for (Market.Trade trade : market.since(System.currentTimeMillis() / 1000 - 3600)) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("date", String.valueOf(trade.time));
            row.put("tid", String.valueOf(trade.id));
            row.put("price", String.valueOf(trade.price));
            row.put("amount", String.valueOf(trade.amount));
            rows.add(0, row);
        }
        send(exchange, 200, MAPPER.writeValueAsString(rows));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
