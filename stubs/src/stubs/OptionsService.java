package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the options service (api/odds/all_odds.php, api/addresses.php, api/running.php,
 * api/closed.php): answers from a JSON document {"odds": [...], "addresses": [...], "options":
 * [...]}, with the options' times moved by a shift. Running options are those whose end is still
 * ahead, closed ones those whose end has passed; a list the document lacks is answered with 500.
 */
public class OptionsService implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private volatile JsonNode data;
    private volatile long shift;

    public void load(String json, long shiftSeconds) throws IOException {
        data = MAPPER.readTree(json);
        shift = shiftSeconds;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean running = path.endsWith("/running.php");
        String key = path.endsWith("/odds/all_odds.php") ? "odds" : path.endsWith("/addresses.php") ? "addresses"
                : running || path.endsWith("/closed.php") ? "options" : null;
        if (key == null) {
            StandIns.send(exchange, 404, "");
        } else if (!data.has(key)) {
            // A document without the asked list stands for a server that fails.
            StandIns.send(exchange, 500, "");
        } else {
            JsonNode answer = key.equals("options") ? options(running) : data.get(key);
            StandIns.send(exchange, 200, MAPPER.writeValueAsString(answer));
        }
    }

    private ArrayNode options(boolean running) {
        long now = System.currentTimeMillis() / 1000;
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode option : data.path("options")) {
            ObjectNode moved = ((ObjectNode) option).deepCopy();
            moved.put("beginTimestamp", option.path("beginTimestamp").asLong() + shift);
            moved.put("endTimestamp", option.path("endTimestamp").asLong() + shift);
            if ((moved.path("endTimestamp").asLong() > now) == running) {
                result.add(moved);
            }
        }
        return result;
    }
}
