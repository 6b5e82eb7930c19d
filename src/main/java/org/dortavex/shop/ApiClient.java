/*
 * Wraps three JSON endpoints of the Dortavex shop API on top of the JDK HTTP client. hello
 * checks the key, queue turns the reply into ShopCommand records, and ack reports the outcome of
 * each command. Every call goes through send, which adds the bearer key, user agent and JSON
 * headers. send turns 401 into InvalidKeyException and any other non-2xx status into IOException,
 * then parses the reply as a JSON object. The instance keeps nothing between calls except its
 * fixed base URL, key and HttpClient, so one client serves every poll.
 */
package org.dortavex.shop;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Talks to the Dortavex API with no library beyond the JDK and Gson. */
public final class ApiClient {

    /** The shop key was rejected (HTTP 401). */
    public static final class InvalidKeyException extends IOException {
        /**
         * Because it extends IOException, callers that catch only IOException still handle it,
         * while callers that must stop on a bad key can catch this type first.
         */
        public InvalidKeyException(String message) { super(message); }
    }

    private static final Gson GSON = new Gson();

    private final HttpClient http;
    private final String base;
    private final String key;
    private final String userAgent;

    public ApiClient(String baseUrl, String key, String version) {
        this.base = baseUrl.replaceAll("/+$", "");
        this.key = key;
        this.userAgent = "DortavexShop/" + version;
        // Redirects are never followed, so a 3xx answer reaches send's status check and is thrown
        // as an IOException.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /** Test the key and learn the poll interval. Throws {@link InvalidKeyException} on 401. */
    public int hello(String version, String platform, boolean onlineMode)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("version", version);
        body.addProperty("platform", platform);
        body.addProperty("onlineMode", onlineMode);
        JsonObject answer = send("POST", "/shop/plugin/hello", body);
        // When the back end leaves out pollSeconds, 60 is used, the same default that queue
        // applies.
        return answer.has("pollSeconds") ? answer.get("pollSeconds").getAsInt() : 60;
    }

    /**
     * Fetch the commands queued for this server.
     *
     * @param includeHeld also ask for commands that are still waiting for their player.
     */
    public Queue queue(boolean includeHeld) throws IOException, InterruptedException {
        // The query "?held=1" is added only when includeHeld is true; otherwise the path has no
        // query string.
        JsonObject answer = send("GET",
                "/shop/plugin/queue" + (includeHeld ? "?held=1" : ""), null);

        List<ShopCommand> commands = new ArrayList<>();
        // A reply without a commands array gives an empty list instead of an error.
        JsonArray list = answer.has("commands") ? answer.getAsJsonArray("commands") : new JsonArray();
        for (JsonElement element : list) {
            JsonObject c = element.getAsJsonObject();
            // Missing or JSON-null text fields become null through string, and requireOnline is
            // false unless it is present and true.
            commands.add(new ShopCommand(
                    string(c, "id"),
                    string(c, "command"),
                    string(c, "playerName"),
                    string(c, "playerUuid"),
                    c.has("requireOnline") && c.get("requireOnline").getAsBoolean(),
                    string(c, "trigger")));
        }
        return new Queue(commands,
                answer.has("pollSeconds") ? answer.get("pollSeconds").getAsInt() : 60);
    }

    /** The queued commands and the poll interval the back end asked for. */
    public record Queue(List<ShopCommand> commands, int pollSeconds) {}

    /**
     * Report what happened: done, held and failed commands.
     *
     * @param failed id to a short reason, cut to 250 characters.
     */
    public void ack(List<String> done, List<String> held, Map<String, String> failed)
            throws IOException, InterruptedException {
        // When there is nothing to report, no request is sent, so an empty round costs no extra
        // call.
        if (done.isEmpty() && held.isEmpty() && failed.isEmpty()) return;
        JsonObject body = new JsonObject();
        body.add("done", GSON.toJsonTree(done));
        body.add("held", GSON.toJsonTree(held));
        JsonArray failures = new JsonArray();
        failed.forEach((id, reason) -> {
            JsonObject f = new JsonObject();
            f.addProperty("id", id);
            // Reasons longer than 250 characters keep only their first 250, so a 300-character
            // message is sent as characters 0 to 249.
            f.addProperty("reason", reason.length() > 250 ? reason.substring(0, 250) : reason);
            failures.add(f);
        });
        body.add("failed", failures);
        // The ack reply body is ignored; only a failing status matters, and it surfaces as an
        // exception from send.
        send("POST", "/shop/plugin/ack", body);
    }

    private JsonObject send(String method, String path, JsonObject body)
            throws IOException, InterruptedException {
        // URI.create throws IllegalArgumentException if base plus path does not form a valid URI.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + key)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json");
        // Only POST calls pass a body, which is sent as JSON text. The GET from queue passes null
        // and goes out with noBody.
        if (body != null) {
            request.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        } else {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        }

        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();
        // 401 is checked before the general range test so that it becomes the more specific
        // InvalidKeyException.
        if (status == 401) {
            throw new InvalidKeyException(
                    "Dortavex refused the shop key (401). Create a new key in the dashboard.");
        }
        if (status < 200 || status >= 300) {
            throw new IOException("Dortavex answered " + status + " for " + path);
        }
        String text = response.body();
        // A blank body, or one that is not a JSON object, becomes an empty object, so the callers'
        // has checks fall back to their defaults instead of failing.
        if (text == null || text.isBlank()) return new JsonObject();
        JsonElement parsed = GSON.fromJson(text, JsonElement.class);
        return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // getAsString also turns JSON numbers and booleans into text.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
