/*
 * Runs the whole mod through StandInServer.run on scripted console lines, so each run() call is
 * one server start. All runs in a test share two things. The first is the temp directory, so a
 * config that one run writes or repairs is what the next run loads. The second is one console
 * buffer, so output() returns all player-facing text written so far. Webhook posts are collected
 * by the Receiver. Some sends finish after run returns, so sent() polls through await, while
 * assertNoneSent checks only once.
 */
package com.valrira;

import static com.valrira.notify.BackendsTest.logOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Receiver;
import standin.StandInServer;

/**
 * The jobs as a server runs them: the stand-in server loads the mod through fabric.mod.json and
 * is driven with console lines; what the players see is its output, and the webhook backend posts
 * to the stand-in receiver.
 */
class ServerJobsTest {
    /**
     * Port 0 lets the receiver pick its own port, and config() reads the real one back through
     * port(). The second argument is the bot token that BackendsTest treats as accepted; a
     * different token such as 999:wrong is expected to get HTTP 401.
     */
    private final Receiver receiver = new Receiver(0, "123:abc");
    /**
     * run() never clears this buffer, so after the third run below, output() still holds the text
     * of the first two runs.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /**
     * The server's directory for one test; the mod's config lives at config/valrira.json beneath
     * it.
     */
    @TempDir
    Path dir;

    /**
     * The constructor exists only so the receiver field's initializer may throw: Java runs field
     * initializers inside the constructor, so their checked IOException must be declared here.
     */
    ServerJobsTest() throws IOException {
    }

    /**
     * Three runs over the same file: the first writes defaults where no file exists, the second
     * rewrites a file full of bad entries, and the third meets unparseable JSON and must still
     * work from defaults.
     */
    @Test
    void startWritesRepairsAndFallsBackToDefaults() throws Exception {
        Path file = dir.resolve("config/valrira.json");
        // logOf swaps System.err while the server runs, so the mod's log line with the resolved
        // config path can be checked.
        String log = logOf(() -> run("stop"));
        assertTrue(log.contains("NotifyMe initialized. Config: " + file), log);
        assertNotNull(ValriRa.service());
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("Minecraft Server", written.get("serverName").getAsString());
        assertEquals("https://api.telegram.org", written.getAsJsonObject("telegram").get("apiUrl").getAsString());

        // Each bad entry matches a check below: a blank serverName and a null subjectPrefix get
        // their defaults, the unknown legacy key is dropped, and null events and lists become
        // defaults and empty arrays. A timeoutSeconds of -5 becomes 1, and an empty sendmailPath
        // becomes the default path.
        Files.writeString(file, "{\"serverName\": \" \", \"subjectPrefix\": null, \"legacy\": 1, \"events\": null,"
                + " \"filters\": {\"watchedPlayers\": null}, \"postfix\": {\"timeoutSeconds\": -5, \"sendmailPath\": \"\"},"
                + " \"ntfy\": {\"priority\": null, \"tags\": null}}");
        run("stop");
        JsonObject repaired = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertFalse(repaired.has("legacy"));
        assertEquals("Minecraft Server", repaired.get("serverName").getAsString());
        assertEquals("[Minecraft]", repaired.get("subjectPrefix").getAsString());
        assertTrue(repaired.getAsJsonObject("events").get("playerDied").getAsBoolean());
        assertEquals("[]", repaired.getAsJsonObject("filters").get("watchedPlayers").toString());
        assertEquals(1, repaired.getAsJsonObject("postfix").get("timeoutSeconds").getAsInt());
        assertEquals("/usr/sbin/sendmail", repaired.getAsJsonObject("postfix").get("sendmailPath").getAsString());
        assertEquals("default", repaired.getAsJsonObject("ntfy").get("priority").getAsString());
        assertEquals("[]", repaired.getAsJsonObject("ntfy").get("tags").toString());

        // A cut-off object that cannot be parsed, so loading fails instead of being repaired.
        Files.writeString(file, "{ \"serverName\": ");
        log = logOf(() -> run("run console notifyme status"));
        assertTrue(log.contains("Failed to load NotifyMe config from " + file), log);
        // The status line lists the default events, which shows that the failed load left the mod
        // on defaults; chat, command and game messages are not among them.
        assertTrue(output().contains("Events: serverStarted, serverStopping, playerJoined, playerLeft, playerDied, test\n"));
    }

    @Test
    void lifecycleAndPlayerEvents() throws Exception {
        config("");
        // Steve joins as an operator. The deaths cover three cases: an attacker with a separate
        // direct entity, an attacker alone, and a mob dying, which must send nothing.
        run("join Steve op", "join Alex", "die Steve arrow Skeleton Arrow", "die Alex mob_attack Zombie",
                "die Zombie generic", "leave Alex", "stop");
        // Sent on the calling thread: there before the server has returned.
        assertTrue(output().contains("to Steve: [NotifyMe] [Minecraft Server] A Minecraft Server is stopping\n"));
        // This is also checked without await, so the server_stopping webhook is expected to have
        // arrived before run returns.
        assertTrue(receiver.received.stream().anyMatch(request -> request.body().contains("\"server_stopping\"")));

        JsonObject started = sent("A Minecraft Server started");
        assertEquals("[Minecraft] Server started", started.get("title").getAsString());
        // These values are gathered at start with nobody online, hence 0/20.
        assertEquals("{\"motd\":\"A Minecraft Server\",\"version\":\"1.21.1\",\"players_online\":\"0/20\"}",
                started.get("metadata").toString());

        JsonObject joined = sent("Steve joined the server");
        assertEquals("Steve", joined.get("player").getAsString());
        // %.1f formats in the default locale, so the expected health is built the same way rather
        // than written as a literal.
        assertEquals("{\"motd\":\"A Minecraft Server\",\"version\":\"1.21.1\",\"players_online\":\"1/20\","
                + "\"dimension\":\"minecraft:overworld\",\"position\":\"8, 64, -12\",\"health\":\""
                + "%.1f/%.1f".formatted(20.0F, 20.0F) + "\"}", joined.get("metadata").toString());
        // Alex's join is delivered in game asynchronously, so the console is polled; the ternary
        // turns false into null so that await keeps trying.
        await(() -> output().contains("to Steve: [NotifyMe] [Minecraft Server] Alex joined the server\n") ? true : null);
        assertFalse(output().contains("to Alex:"));

        JsonObject shot = sent("Steve was killed by Skeleton (arrow)").getAsJsonObject("metadata");
        assertEquals(List.of("arrow", "Skeleton", "Arrow"), List.of(shot.get("damage_type").getAsString(),
                shot.get("attacker").getAsString(), shot.get("direct_entity").getAsString()));
        // The script gives no fourth word for this death, and the metadata then has no
        // direct_entity key at all.
        JsonObject bitten = sent("Alex was killed by Zombie (mob_attack)").getAsJsonObject("metadata");
        assertEquals("Zombie", bitten.get("attacker").getAsString());
        assertFalse(bitten.has("direct_entity"));
        assertEquals("Alex", sent("Alex left the server").get("player").getAsString());
        assertNoneSent("Zombie died");
    }

    @Test
    void messagesAndFilters() throws Exception {
        // Filters ignore case: STEVE watches Steve and alex ignores Alex. Alex is dropped although
        // he is also watched, so ignoring wins over watching. Bob is in neither list and is
        // dropped because a watch list is set.
        config(", \"events\": {\"playerJoined\": false, \"chatMessage\": true, \"commandMessage\": true, \"gameMessage\": true},"
                + " \"filters\": {\"ignoredPlayers\": [\"alex\"], \"watchedPlayers\": [\"STEVE\", \"Alex\"]}");
        // The console say has no player and Steve's say does. The /LOGIN line, the overlay line
        // and every line from Alex or Bob are expected to be dropped, while the plain game line is
        // sent.
        run("join Steve op", "join Alex", "join Bob", "chat Steve hello all", "chat Steve /LOGIN secret",
                "chat Alex hi", "chat Bob hey", "say console Restart soon", "say Steve brb",
                "game Herobrine joined the game", "overlay You may not rest now", "stop");

        JsonObject chat = sent("Steve: hello all");
        assertEquals("[Minecraft] Chat message from Steve", chat.get("title").getAsString());
        assertEquals("hello all", chat.getAsJsonObject("metadata").get("content").getAsString());
        JsonObject fromConsole = sent("Server: Restart soon");
        assertFalse(fromConsole.has("player"));
        // Key order is checked too: console metadata carries only the server fields and content,
        // with no position data.
        assertEquals(List.of("motd", "version", "players_online", "content"),
                List.copyOf(fromConsole.getAsJsonObject("metadata").keySet()));
        JsonObject fromPlayer = sent("Steve: brb");
        assertEquals("Steve", fromPlayer.get("player").getAsString());
        assertEquals(List.of("motd", "version", "players_online", "content", "dimension", "position", "health"),
                List.copyOf(fromPlayer.getAsJsonObject("metadata").keySet()));
        // sent() throws after five seconds if nothing matches, so this bare call is itself the
        // assertion.
        sent("Herobrine joined the game");
        // player_joined catches any join event, which should be absent because playerJoined is
        // off.
        for (String dropped : List.of("secret", "Alex: hi", "Bob: hey", "You may not rest", "player_joined")) {
            assertNoneSent(dropped);
        }
    }

    @Test
    void notifymeCommands() throws Exception {
        config(", \"serverName\": \"Before\"");
        Path file = dir.resolve("config/valrira.json");
        // The override edits the config file when the reload line is read, before the server acts
        // on it, so that reload loads serverName After.
        BufferedReader input = new BufferedReader(new StringReader(String.join("\n", "join Alex",
                "run console notifyme status", "run Alex notifyme status", "run Alex notifyme reload",
                "run Alex notifyme test", "run console notifyme reload", "run console notifyme test"))) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                if ("run console notifyme reload".equals(line)) {
                    Files.writeString(file, Files.readString(file).replace("\"Before\"", "\"After\""));
                }
                return line;
            }
        };
        // Called directly rather than through run(), because the input reader is custom; this
        // script has no stop line.
        StandInServer.run(dir, input, new PrintStream(console, true, StandardCharsets.UTF_8));

        assertTrue(output().contains("Config: " + file + "\n"
                + "Events: serverStarted, serverStopping, playerJoined, playerLeft, playerDied, test\n"
                + "Backends: inGame=ready, postfix=disabled, telegram=disabled, webhook=ready, ntfy=disabled\n"), output());
        // Alex fails each command's requirement, and the dispatcher reports that with the same
        // message as an unknown word.
        for (String command : List.of("status", "reload", "test")) {
            assertTrue(output().contains("Unknown or incomplete command: notifyme " + command + "\n"), output());
        }
        assertTrue(output().contains("NotifyMe config reloaded.\nNotifyMe test notification queued.\n"), output());
        JsonObject test = sent("NotifyMe test sent by Server");
        // The [After] prefix shows the reload took effect before the test notification was
        // formatted.
        assertEquals("[After] NotifyMe test sent by Server", test.get("compactMessage").getAsString());
        assertEquals("{\"sender\":\"Server\"}", test.get("metadata").toString());
        assertNoneSent("sent by Alex");
    }

    @AfterEach
    void stopReceiver() {
        receiver.stop();
    }

    /**
     * The directories are created first because the config is written before any run has made
     * them.
     */
    private void config(String more) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        // more is placed after the webhook object inside the outer braces, so it must start with a
        // comma; with no extra text, webhook is the only entry.
        Files.writeString(dir.resolve("config/valrira.json"), "{\"webhook\": {\"enabled\": true, \"url\": \"http://127.0.0.1:"
                + receiver.port() + "/hook\"}" + more + "}");
    }

    private void run(String... lines) throws Exception {
        // Each call starts a fresh server in the same directory, feeds its lines as console input
        // and appends its output to the shared buffer.
        StandInServer.run(dir, new BufferedReader(new StringReader(String.join("\n", lines))),
                new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    private String output() {
        return console.toString(StandardCharsets.UTF_8);
    }

    /**
     * The webhook payload whose compact message ends with message, waiting for async sends.
     */
    private JsonObject sent(String message) throws InterruptedException {
        // Compact messages look like "[Minecraft Server] Steve joined the server", so matching the
        // end after "] " skips messages that only contain the text. Every body is parsed as JSON,
        // which holds here because only the webhook posts to this receiver. A null result means
        // nothing has arrived yet, and await tries again.
        return await(() -> receiver.received.stream()
                .map(request -> JsonParser.parseString(request.body()).getAsJsonObject())
                .filter(json -> json.get("compactMessage").getAsString().endsWith("] " + message))
                .findFirst()
                .orElse(null));
    }

    /**
     * Checked after the server stopped: a dropped event is never queued, so waiting adds nothing.
     */
    private void assertNoneSent(String fragment) {
        // Matches the raw request body, so the fragment is compared against the JSON text as it
        // was sent.
        assertTrue(receiver.received.stream().noneMatch(request -> request.body().contains(fragment)), fragment);
    }

    private static <T> T await(Supplier<T> find) throws InterruptedException {
        // 100 tries 50 ms apart give the five seconds named in the error; the first non-null
        // result is returned at once.
        for (int tries = 0; tries < 100; tries++) {
            T found = find.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing arrived in 5 seconds");
    }
}
