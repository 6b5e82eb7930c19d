/*
 * Stand-in for the Dortavex shop API, not the real back end: written from ApiClient's calls
 * alone. It serves hello, queue and ack under /api/v1 on 127.0.0.1 with the JDK's HTTP server,
 * accepts one shop key and answers 401 to any other, and sells the commands of an orders file in
 * the queue's own shape: {"commands":[{"id","command","playerName","playerUuid","requireOnline",
 * "trigger"}]}. queue sends each command not yet acked, and with held=1 those acked held too; ack
 * prints a line for each id it is told of.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The shop API for one shop key and one list of sold commands. */
public final class ShopApi {

    private final String key;
    private final JsonArray orders;
    /** What each acked id was reported as: done, held or failed. */
    private final Map<String, String> acked = new ConcurrentHashMap<>();
    private final HttpServer http;

    /** Listens on 127.0.0.1 at the port, or a free one for 0. */
    public ShopApi(int port, String key, Path ordersFile) throws IOException {
        this.key = key;
        this.orders = JsonParser.parseString(Files.readString(ordersFile))
                .getAsJsonObject().getAsJsonArray("commands");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/v1/shop/plugin/", this::handle);
        http.start();
    }

    /** Usage: ShopApi &lt;port&gt; &lt;shop key&gt; &lt;orders file&gt;; it serves until killed. */
    public static void main(String[] args) throws IOException {
        ShopApi api = new ShopApi(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("Shop API on http://127.0.0.1:" + api.port() + "/api/v1");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        int status = 200;
        if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/v1/shop/plugin/hello" -> { }
                case "/api/v1/shop/plugin/queue" ->
                        answer.add("commands", queue("held=1".equals(exchange.getRequestURI().getQuery())));
                case "/api/v1/shop/plugin/ack" -> ack(JsonParser.parseReader(new InputStreamReader(
                        exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
                default -> status = 404;
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonArray queue(boolean includeHeld) {
        JsonArray commands = new JsonArray();
        for (JsonElement order : orders) {
            String state = acked.get(order.getAsJsonObject().get("id").getAsString());
            if (state == null || includeHeld && state.equals("held")) commands.add(order);
        }
        return commands;
    }

    private void ack(JsonObject body) {
        for (JsonElement id : body.getAsJsonArray("done")) mark(id.getAsString(), "done", "");
        for (JsonElement id : body.getAsJsonArray("held")) mark(id.getAsString(), "held", "");
        for (JsonElement failure : body.getAsJsonArray("failed")) {
            JsonObject f = failure.getAsJsonObject();
            mark(f.get("id").getAsString(), "failed", ": " + f.get("reason").getAsString());
        }
    }

    private void mark(String id, String state, String detail) {
        acked.put(id, state);
        System.out.println("ack " + id + " " + state + detail);
    }
}
