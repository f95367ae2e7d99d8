package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the exchange's Pusher websocket: greets each connection, confirms subscriptions,
 * answers pings, and sends every trade added to the market to the live_trades subscribers.
 */
public class LiveTrades extends WebSocketServer {

    private static final String CHANNEL = "live_trades";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Set<WebSocket> subscribers = ConcurrentHashMap.newKeySet();

    public LiveTrades(InetSocketAddress address, Market market) {
        super(address);
        market.addListener(trade -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", trade.id);
            data.put("price", trade.price);
            data.put("amount", trade.amount);
            for (WebSocket subscriber : subscribers) {
                send(subscriber, "trade", CHANNEL, data);
            }
        });
    }

    /** How many connections take live trades now. */
    public int subscribers() {
        return subscribers.size();
    }

    /** Closes the live_trades connections, as the exchange does when it drops its clients. */
    public void dropSubscribers() {
        subscribers.forEach(WebSocket::close);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        send(conn, "pusher:connection_established", null, Map.of("socket_id", conn.hashCode() + ".1"));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JsonNode event = MAPPER.readTree(message);
            String name = event.path("event").asText();
            if (name.equals("pusher:subscribe")) {
                String channel = event.path("data").path("channel").asText();
                if (channel.equals(CHANNEL)) {
                    subscribers.add(conn);
                }
                send(conn, "pusher_internal:subscription_succeeded", channel, Map.of());
            } else if (name.equals("pusher:ping")) {
                send(conn, "pusher:pong", null, Map.of());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        subscribers.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    /** Pusher sends an event's data as a JSON string inside the JSON message. */
    private static void send(WebSocket conn, String event, String channel, Map<String, ?> data) {
        try {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("event", event);
            if (channel != null) {
                message.put("channel", channel);
            }
            message.put("data", MAPPER.writeValueAsString(data));
            conn.send(MAPPER.writeValueAsString(message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
