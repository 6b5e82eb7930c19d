/*
 * One test a job: the plugin loaded from plugin.yml by the stand-in Paper server, talking to the
 * stand-in shop API on a free loopback port. Both print to standard output, which the tests read
 * as the console's transcript.
 */
package org.dortavex.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ShopApi;

class DortavexShopPluginTest {

    @TempDir
    Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private ShopApi api;
    private StandInServer server;

    @BeforeEach
    void readConsole() {
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        if (api != null) api.stop();
        System.setOut(console);
    }

    @Test
    void soldCommandsRunAndAreAcked() throws Exception {
        start("{'id':'1','command':'say hello'},{'id':'2','command':'foo bar'},{'id':'3'}", "K");
        await("ack 1 done", null);
        await("ack 2 failed: Unknown command: foo", null);
        // A command that throws is failed with its error.
        await("ack 3 failed: Error: ExecutionException", null);
        assertTrue(out.toString().contains("[say] hello"));
        assertEquals(List.of("1"), Files.readAllLines(dataFolder().resolve("done.txt")));
    }

    @Test
    void heldCommandRunsWhenItsPlayerJoins() throws Exception {
        start("{'id':'1','command':'give Alex diamond','playerName':'Alex','requireOnline':true}", "K");
        await("ack 1 held", null);
        await("1 waiting for players", "discordiumshop");
        server.console("join Alex");
        await("ack 1 done", null);
        assertTrue(out.toString().contains("[give] Alex diamond"));
    }

    @Test
    void doneCommandIsNotRunAgainAfterARestart() throws Exception {
        start("{'id':'1','command':'say hello'}", "K");
        await("ack 1 done", null);
        server.stop();
        await(": not running", "discordiumshop");
        // A new API that never got the ack sends the command again.
        api.stop();
        out.reset();
        start("{'id':'1','command':'say hello'}", "K");
        await("ack 1 done", null);
        assertFalse(out.toString().contains("[say] hello"));
    }

    @Test
    void withoutAKeyNothingRunsUntilReload() throws Exception {
        startApi("{'id':'1','command':'say hello'}");
        server = new StandInServer(folder);
        assertTrue(Files.readString(dataFolder().resolve("config.yml")).contains("shop-key: \"\""));
        await(": not running\nLast problem: No shop key in config.yml", "discordiumshop");
        writeConfig("K");
        server.console("discordiumshop reload");
        await("ack 1 done", null);
    }

    @Test
    void refusedKeyStopsPolling() throws Exception {
        start("", "wrong");
        await(": not running\nLast problem: Dortavex refused the shop key (401)", "discordiumshop");
    }

    @Test
    void unreachableApiIsRetried() throws Exception {
        startApi("");
        writeConfig("K");
        api.stop();
        server = new StandInServer(folder);
        await(": running, 0 waiting for players\nLast problem: Could not reach Dortavex: ", "discordiumshop");
        assertTrue(out.toString().contains(". Retrying."));
    }

    /** Starts the API, which takes the key K, then the server with this key in config.yml. */
    private void start(String orders, String key) throws Exception {
        startApi(orders);
        writeConfig(key);
        server = new StandInServer(folder);
    }

    private void startApi(String orders) throws IOException {
        api = new ShopApi(0, "K", Files.writeString(folder.resolve("orders.json"), "{'commands':[" + orders + "]}"));
    }

    private void writeConfig(String key) throws IOException {
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"),
                "shop-key: '" + key + "'\napi-url: http://127.0.0.1:" + api.port() + "/api/v1\n");
    }

    private Path dataFolder() {
        return folder.resolve("plugins/DortavexShop");
    }

    /** Waits up to 10 s for the console to show the text, typing the command each round if given. */
    private void await(String text, String command) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
            if (command != null) server.console(command);
            if (out.toString().contains(text)) return;
            assertTrue(System.currentTimeMillis() < end, "No \"" + text + "\" in:\n" + out);
        }
    }
}
