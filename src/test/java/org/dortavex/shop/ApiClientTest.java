/*
 * The rules of ApiClient that the jobs rest on, against the stand-in shop API on a free loopback
 * port: the defaults of missing fields, the cut of a failure reason, which answers are errors,
 * and the ack that is not sent.
 */
package org.dortavex.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ShopApi;

class ApiClientTest {

    @TempDir
    Path folder;
    private ShopApi api;
    private String base;
    private ApiClient client;

    @BeforeEach
    void startApi() throws IOException {
        // Port 0 makes ShopApi bind a free port, and K is the one key it accepts, so requests pass
        // its Bearer check instead of getting 401. The single order has only an id and a command,
        // which missingFieldsFallBack depends on.
        api = new ShopApi(0, "K", Files.writeString(folder.resolve("orders.json"),
                "{'commands':[{'id':'1','command':'say hi'}]}"));
        base = "http://127.0.0.1:" + api.port() + "/api/v1";
        client = new ApiClient(base, "K", "1.0.0");
    }

    @AfterEach
    void stopApi() {
        api.stop();
    }

    @Test
    void missingFieldsFallBack() throws Exception {
        // ShopApi answers hello with an empty object, so 60 is the client's own fallback, and
        // queue falls back the same way.
        assertEquals(60, client.hello("1.0.0", "paper", false));
        ApiClient.Queue queue = client.queue(false);
        assertEquals(60, queue.pollSeconds());
        // The absent playerName, playerUuid and trigger become null, and requireOnline becomes
        // false.
        assertEquals(List.of(new ShopCommand("1", "say hi", null, null, false, null)), queue.commands());
    }

    @Test
    void failureReasonIsCutTo250Characters() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // ShopApi prints each acked id to standard output, so it is swapped for a buffer here; the
        // finally puts the console back even if ack throws.
        System.setOut(new PrintStream(out, true));
        try {
            client.ack(List.of(), List.of(), Map.of("1", "x".repeat(300)));
        } finally {
            System.setOut(console);
        }
        // ShopApi prints the reason as it arrived, so 250 x's here shows that the client cut the
        // 300 before sending.
        assertEquals("ack 1 failed: " + "x".repeat(250), out.toString().trim());
    }

    @Test
    void redirectIsAnErrorNamingTheStatus() throws Exception {
        // Followed, the redirect would reach the working API.
        HttpServer redirect = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        redirect.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", base + "/shop/plugin/queue");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirect.start();
        try {
            ApiClient redirected = new ApiClient("http://127.0.0.1:" + redirect.getAddress().getPort(), "K", "1.0.0");
            IOException e = assertThrows(IOException.class, () -> redirected.queue(false));
            assertEquals("Dortavex answered 302 for /shop/plugin/queue", e.getMessage());
        } finally {
            redirect.stop(0);
        }
    }

    /**
     * Passes only if ack returns without making a request when the done, held and failed lists are
     * all empty.
     */
    @Test
    void ackWithNothingToReportSendsNoRequest() throws Exception {
        api.stop();
        // A request to the stopped API would throw.
        client.ack(List.of(), List.of(), Map.of());
    }
}
